/*
 * Samples mpv's position, duration, pause flag and loaded state into a Snapshot; the fourth value
 * is true while mpv is paused for cache or seeking.
 */
package tv.soldefen.desktop.player

import tv.soldefen.mpv.Mpv

internal class SnapshotReader(private val mpv: Mpv) {
    suspend operator fun invoke(): Snapshot =
        Snapshot(
            mpv.double("time-pos"),
            mpv.double("duration"),
            mpv.flag("pause"),
            mpv.flag("paused-for-cache") || mpv.flag("seeking"),
            mpv.loaded,
        )
}
