/*
 * Cycles the subtitle track in mpv, waits 200 ms, then reads sid to build a label, reporting "no"
 * as subtitles disabled.
 */
package tv.soldefen.desktop.player

import kotlinx.coroutines.delay
import tv.soldefen.mpv.Mpv

internal class CycleSubtitlesLabel(private val mpv: Mpv) {
    suspend operator fun invoke(): String {
        mpv.command("cycle", "sid")
        delay(200L)
        return if (mpv.get("sid") == "no") "Sous-titres : désactivés" else "Sous-titres : ${trackLabel(mpv, "sub")}"
    }
}
