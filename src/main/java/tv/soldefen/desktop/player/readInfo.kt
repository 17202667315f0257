/*
 * Builds the info panel's rows from mpv properties read one by one. A missing or blank property
 * drops its row, and the video and audio rows join their available parts with " · ".
 */
package tv.soldefen.desktop.player

import java.util.Locale
import tv.soldefen.mpv.Mpv

/** Lignes techniques du panneau d'informations ; une propriété indisponible ôte sa ligne. */
fun readInfo(mpv: Mpv): List<Pair<String, String>> {
    // Blank values count as missing.
    fun prop(name: String) = mpv.get(name)?.takeIf { it.isNotBlank() }
    // The French locale writes a comma: 23.976 with "i/s" gives "24,0 i/s".
    fun num(value: Double?, unit: String) = value?.let { "%.1f %s".format(Locale.FRANCE, it, unit) }
    // Only set when both width and height exist, e.g. "1920×1080".
    val size = prop("video-params/w")?.let { w -> prop("video-params/h")?.let { h -> "$w×$h" } }
    return listOf(
        "Titre" to prop("media-title"),
        "Conteneur" to prop("file-format"),
        "Vidéo" to prop("video-codec")?.let { listOfNotNull(it, size, num(mpv.double("container-fps"), "i/s")).joinToString(" · ") },
        "Décodage" to prop("hwdec-current")?.let { if (it == "no") "logiciel" else it },
        "Sortie" to prop("current-vo"),
        "Audio" to prop("audio-codec-name")?.let { a -> listOfNotNull(a, prop("audio-params/channel-count")?.let { if (it == "1") "mono" else "$it canaux" }).joinToString(" · ") },
        "Cache" to num(mpv.double("demuxer-cache-duration"), "s"),
        "Images perdues" to prop("frame-drop-count"),
        "Synchro" to prop("video-sync"),
    ).mapNotNull { (k, v) -> v?.let { k to it } }
}
