package tv.soldefen.desktop.player

import java.util.concurrent.Executors

import tv.soldefen.desktop.data.Prefs
import tv.soldefen.desktop.sys.Log
import tv.soldefen.mpv.Mpv

/**
 * Musique de la série, jouée par un [Mpv] dédié sur un fil de travail
 * unique. Le token passe par `http-header-fields`.
 */
object ThemeMusic {

    private const val VOLUME = 40

    /**
     * One thread runs play and stop in submission order and is the only one touching mpv and
     * playing.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "theme-music").apply { isDaemon = true }
    }
    private var mpv: Mpv? = null
    private var playing = ""

    /** Joue [url] (musique Plex) au volume des réglages, si la musique de série est activée. */
    fun play(url: String, token: String) {
        val prefs = Prefs.get()
        if (!prefs.themeMusic) return
        val volume = prefs.themeVolume.coerceIn(0, 100)
        worker.execute { runCatching {
            // Skips a repeat of the current URL so the theme doesn't restart; playing is set only
            // after load returns, so a failed URL is tried again.
            if (url == playing) return@runCatching
            val m = mpv ?: Mpv.create(MpvRuntime.lib(), 0, mapOf(
                "load-scripts" to "no", "ytdl" to "no", "volume" to VOLUME.toString(),
                "http-header-fields" to "X-Plex-Token: $token",
                "audio-display" to "no",
            )).also { mpv = it }
            // The instance is reused across calls, so the token is set again here; otherwise the
            // token from creation would stay.
            m.set("http-header-fields", "X-Plex-Token: $token")
            m.set("volume", volume.toString())
            m.load(url)
            playing = url
        }.onFailure { Log.e("Musique de la série", it) } }
    }

    /** Coupe le thème, en file après les tâches déjà soumises. */
    fun stop() {
        worker.execute {
            if (playing.isEmpty()) return@execute
            runCatching { mpv?.command("stop") }
            playing = ""
        }
    }
}
