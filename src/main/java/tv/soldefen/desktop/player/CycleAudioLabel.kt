/*
 * Asks mpv to cycle the audio track, waits 200 ms, then reads aid back to build a label; "no"
 * means audio is cut.
 */
package tv.soldefen.desktop.player

import kotlinx.coroutines.delay
import tv.soldefen.mpv.Mpv

internal class CycleAudioLabel(private val mpv: Mpv) {
    suspend operator fun invoke(): String {
        mpv.command("cycle", "aid")
        delay(200L)
        return if (mpv.get("aid") == "no") "Audio : coupé" else "Audio : ${trackLabel(mpv, "audio")}"
    }
}
