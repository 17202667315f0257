/*
 * Renders a scrollable settings screen from a local copy of the stored settings and writes every
 * change back through the store. Most rows go through edit, which saves and then rereads the whole
 * settings, so the screen shows what was stored. Choice rows only open a dialog: ask records its
 * title, options and current value in asking and the save callback in onAnswer, and the
 * ChoiceDialog drawn after the column hands the picked value to that callback. Hidden libraries
 * are stored per server identifier. The update check runs off the UI thread and passes any offer
 * to onOffer.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.BuildInfo
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.data.StoredSettings
import tv.soldefen.desktop.sys.UpdateOffer
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Each Option pairs the value that is stored with the label that is shown.
 */
private val AUDIO = listOf(Option("fr", "Français"), Option("orig", "Version originale"), Option("en", "Anglais"))
private val SUBTITLES = listOf(Option("forced", "Forcés seulement"), Option("full", "Complets"), Option("off", "Aucun"))
// "sequential" joue les bonus du dossier à la suite ; toute autre valeur que "off", la file du serveur.
private val PREROLLS = listOf(Option("sequential", "Bonus à la suite"), Option("server", "File cinéma du serveur"), Option("off", "Aucun"))
/**
 * Gives the values 0, 25, 50, 75 and 100, labelled "0 %" to "100 %"; a stored volume such as 30
 * matches none of them.
 */
private val VOLUMES = (0..100 step 25).map { Option(it.toString(), "$it %") }

/**
 * Page des réglages : préférences de [StoredSettings] (enregistrées par [SettingsStore.edit]),
 * bibliothèques masquées de [server] à réafficher, mise à jour, déconnexion et version.
 */
@Composable
internal fun SettingsPage(
    store: SettingsStore,
    window: ComposeWindow,
    server: ServerEndpoint,
    sections: List<LibrarySection>,
    onLibraries: () -> Unit,
    onSignOut: () -> Unit,
    onOffer: (UpdateOffer) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Not keyed, so it is read once for the life of this composable and then kept current by edit
    // and the Fluidité row.
    var settings by remember { mutableStateOf(store.all()) }
    // Keyed on the server identifier, so a different server rereads its own hidden set instead of
    // keeping the old one.
    var hidden by remember(server.clientIdentifier) { mutableStateOf(store.hiddenLibraries(server.clientIdentifier)) }
    // The choice dialog open: its title, options, current value and what a pick saves.
    var asking by remember { mutableStateOf<Triple<String, List<Option>, String>?>(null) }
    // Replaced by ask together with asking; the empty default only exists until the first choice
    // is opened.
    var onAnswer by remember { mutableStateOf<(String) -> Unit>({}) }
    // Disables the check button while a check is running, so two checks never overlap.
    var checking by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }

    // Reloading after each write keeps settings equal to what the store holds, not to what the
    // lambda returned.
    fun edit(change: (StoredSettings) -> StoredSettings) {
        store.edit(change)
        settings = store.all()
    }
    // Setting asking to non-null is what makes the dialog at the end of this function appear.
    fun ask(title: String, options: List<Option>, current: String, save: (String) -> Unit) {
        asking = Triple(title, options, current)
        onAnswer = save
    }

    @Composable
    fun Line(label: String, value: String, onClick: () -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(label, Modifier.width(320.dp), size = 15.sp)
            Btn(value, Modifier.width(260.dp), onClick = onClick)
        }
    }
    @Composable
    fun Toggle(label: String, on: Boolean, save: (Boolean) -> Unit) =
        Line(label, if (on) "Oui" else "Non") { save(!on) }
    // Shows the matching option's label, or the raw value when none matches; a stored volume of 30
    // shows "30".
    @Composable
    fun Choice(label: String, options: List<Option>, current: String, save: (String) -> Unit) =
        Line(label, options.firstOrNull { it.value == current }?.label ?: current) { ask(label, options, current, save) }
    @Composable
    fun Title(text: String) = Txt(text, Modifier.padding(top = 14.dp), color = Accent, size = 17.sp, weight = FontWeight.SemiBold)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 28.dp, top = 22.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Txt("Réglages", size = 24.sp, weight = FontWeight.Bold)

        Title("Lecture")
        // This row saves through saveSmooth, not edit, so it has to reread the settings itself.
        Toggle("Fluidité", settings.smooth) { store.saveSmooth(it); settings = store.all() }
        Choice("Langue audio", AUDIO, settings.audioLanguage) { v -> edit { it.copy(audioLanguage = v) } }
        Choice("Sous-titres", SUBTITLES, settings.subtitleMode) { v -> edit { it.copy(subtitleMode = v) } }
        Toggle("Passer le générique de début", settings.autoSkipIntro) { v -> edit { it.copy(autoSkipIntro = v) } }
        Toggle("Passer le générique de fin", settings.autoSkipCredits) { v -> edit { it.copy(autoSkipCredits = v) } }

        Title("Expérience cinéma")
        Choice("Bonus avant le film", PREROLLS, settings.prerollMode) { v -> edit { it.copy(prerollMode = v) } }
        // The toInt cannot fail on a pick, because every VOLUMES value is digits only.
        Choice("Volume des bonus", VOLUMES, settings.prerollVolume.toString()) { v -> edit { it.copy(prerollVolume = v.toInt()) } }
        Toggle("Musique des séries", settings.themeMusic) { v -> edit { it.copy(themeMusic = v) } }
        Choice("Volume de la musique", VOLUMES, settings.themeVolume.toString()) { v -> edit { it.copy(themeVolume = v.toInt()) } }

        Title("Bibliothèques")
        Toggle("Regrouper les sagas", settings.sagaMode) { v -> edit { it.copy(sagaMode = v) } }
        // Only hidden keys that are among the current sections get a row; other hidden keys stay
        // hidden without being listed.
        val masked = sections.filter { it.key in hidden }
        if (masked.isEmpty()) Txt("Aucune bibliothèque masquée.", color = Muted)
        masked.forEach { section ->
            Line(section.title, "Afficher") {
                // The new set is saved under this server's identifier, and onLibraries is called
                // afterwards.
                hidden = hidden - section.key
                store.saveHiddenLibraries(server.clientIdentifier, hidden)
                onLibraries()
            }
        }

        Title("Démarrage & maintenance")
        Toggle("Plein écran", settings.startFullscreen) { v ->
            edit { it.copy(startFullscreen = v) }
            // Also applied now, not only at the next start.
            window.placement = if (v) WindowPlacement.Fullscreen else WindowPlacement.Floating
        }
        Toggle("Mises à jour automatiques", settings.autoUpdate) { v -> edit { it.copy(autoUpdate = v) } }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Btn("Rechercher une mise à jour", enabled = !checking) {
                checking = true
                status = "Recherche…"
                scope.launch {
                    // The check runs on the IO dispatcher; the state updates after it run back on
                    // the composition's scope.
                    val result = withContext(Dispatchers.IO) { checkUpdateResult() }
                    checking = false
                    result
                        .onSuccess { offer ->
                            status = if (offer == null) "Soldefen est à jour." else "Version ${offer.version} disponible."
                            offer?.let(onOffer)
                        }
                        .onFailure { status = "Vérification impossible : ${it.message ?: it.javaClass.simpleName}" }
                }
            }
            if (status.isNotBlank()) Txt(status, color = Muted)
        }

        Title("Compte")
        Btn("Se déconnecter", onClick = onSignOut)
        Txt("Soldefen ${BuildInfo.VERSION}", Modifier.padding(top = 14.dp), color = Muted, size = 13.sp)
    }

    // indexOfFirst gives -1 when the current value is not among the options, and that -1 is passed
    // on as is. onPick closes the dialog before it saves the picked value.
    asking?.let { (title, options, current) ->
        ChoiceDialog(
            title,
            options.map { it.label },
            options.indexOfFirst { it.value == current },
            onPick = { index -> asking = null; onAnswer(options[index].value) },
            onCancel = { asking = null },
        )
    }
}

/** Option : valeur + libellé. */
private data class Option(val value: String, val label: String)
