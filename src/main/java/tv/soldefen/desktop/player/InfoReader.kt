/*
 * Reads media info pairs from mpv through readInfo, returning an empty list when that read throws.
 */
package tv.soldefen.desktop.player

import tv.soldefen.mpv.Mpv

internal class InfoReader(private val mpv: Mpv) {
    suspend operator fun invoke(): List<Pair<String, String>> =
        runCatching { readInfo(mpv) }.getOrElse { emptyList() }
}
