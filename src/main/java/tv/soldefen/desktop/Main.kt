package tv.soldefen.desktop

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import tv.soldefen.desktop.data.Prefs
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Downloads
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.ui.App
import tv.soldefen.desktop.ui.Posters
import tv.soldefen.desktop.ui.resourceImage
import tv.soldefen.plex.PlexHeaders

fun main() {
    // En-têtes Plex : plateforme = « Windows », device = « PC ».
    // platformVersion = vrai version Windows (os.version, sinon Windows 10).
    val computer = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
    // Falls back to "10" when os.version is missing or blank, so the platform version is never
    // empty.
    val winVersion = System.getProperty("os.version")?.takeIf { it.isNotBlank() } ?: "10"
    PlexHeaders.configure(BuildInfo.VERSION, "Windows", winVersion, "PC", "Soldefen PC$computer")

    // Journal de démarrage + filet de sécurité des exceptions.
    Log.i("Démarrage de Soldefen ${BuildInfo.VERSION} · ${System.getProperty("os.name")} ${System.getProperty("os.version")} · Java ${System.getProperty("java.version")}")
    // Installed before the poster pruning thread starts, so its uncaught failures are logged too.
    Thread.setDefaultUncaughtExceptionHandler { t, e -> Log.e("Exception non rattrapée (${t.name})", e) }

    // Ménage du cache d'affiches au démarrage, sans bloquer l'UI.
    Thread({ Posters.prune() }, "menage-affiches").apply { isDaemon = true }.start()

    // Persistance des réglages : initialisée une fois pour toute la vie de l'app.
    val store = SettingsStore()
    // Assigned before the window opens, so Prefs.get() from the UI reads this store instead of
    // defaults.
    Prefs.store = store

    // Icône de la fenêtre : le logo Soldefen embarqué dans les ressources.
    val icon = resourceImage("logo.png")?.let { BitmapPainter(it) }

    application {
        // Opens at 1360×820 dp, centred on screen.
        val state = rememberWindowState(size = DpSize(1360.dp, 820.dp), position = WindowPosition(Alignment.Center))
        Window(
            // Quitter si aucun téléchargement n'est en cours ; sinon, signaler la demande de fermeture.
            onCloseRequest = {
                if (Downloads.running()) Downloads.closeAsked = true else exitApplication()
            },
            state = state,
            title = "Soldefen",
            icon = icon
        ) {
            App(store, window, icon)
        }
    }
}
