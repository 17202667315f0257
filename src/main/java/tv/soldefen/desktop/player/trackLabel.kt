package tv.soldefen.desktop.player

import java.util.Locale
import tv.soldefen.mpv.Mpv

/**
 * Libellé de la piste [type] ("audio" ou "sub") en cours : son titre, sinon sa langue, son
 * codec et, pour l'audio, ses canaux (« Français AC3 5.1 ») ; « Piste n » en dernier recours.
 */
fun trackLabel(mpv: Mpv, type: String): String {
    fun prop(name: String) = mpv.get("current-tracks/$type/$name")?.takeIf { it.isNotBlank() }
    prop("title")?.let { return it }
    val language = prop("lang")?.let { Tracks.lang2(it) }
        ?.let { Locale(it).getDisplayLanguage(Locale.FRENCH).replaceFirstChar { c -> c.titlecase(Locale.FRENCH) } }
    val channels = if (type == "audio") prop("demux-channel-count")?.toIntOrNull()?.let {
        when (it) { 1 -> "mono"; 2 -> "stéréo"; 6 -> "5.1"; 8 -> "7.1"; else -> "$it canaux" }
    } else null
    return listOfNotNull(language, prop("codec")?.uppercase(), channels).joinToString(" ")
        .ifBlank { "Piste ${prop("id") ?: "?"}" }
}
