package tv.soldefen.desktop.ui

import java.util.Locale
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Any exception from the lookups or URL building yields null instead of propagating.
 */
internal fun backgroundUrl(client: PlexClient, server: ServerEndpoint, ratingKey: String): String? = runCatching {
    val clip = backgroundClip(client.extras(server, ratingKey)) ?: return@runCatching null
    // Clips listed without media are fetched again for full metadata; if that returns null, the
    // bare clip is used.
    val full = if (clip.media.isEmpty()) client.metadata(server, clip.ratingKey) ?: clip else clip
    clipUrl(server, full)
}.getOrNull()

/** Année, durée, classification et mention « vu », séparées par « · ». */
private fun Metadata.facts(): String = listOfNotNull(
    year.takeIf { it > 0 }?.toString(),
    duration.takeIf { it > 0 }?.clock(),
    contentRating.takeIf { it.isNotBlank() },
    if (viewCount > 0 && viewOffset == 0L) "vu" else null,
).joinToString(" · ")

private fun Metadata.genres(): String = genre.map { it.tag }.filter { it.isNotBlank() }.take(5).joinToString(" · ")

private fun Metadata.ratings(): String = listOfNotNull(
    rating.takeIf { it > 0f }?.let { "Critiques ${"%.1f".format(Locale.FRANCE, it)}/10" },
    audienceRating.takeIf { it > 0f }?.let { "Public ${"%.1f".format(Locale.FRANCE, it)}/10" },
).joinToString(" · ")

private fun Metadata.people(): String = listOfNotNull(
    director.map { it.tag }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
        ?.let { "Réalisation : ${it.take(3).joinToString(", ")}" },
    writer.map { it.tag }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
        ?.let { "Scénario : ${it.take(3).joinToString(", ")}" },
).joinToString("   ")

/** Résumé du meilleur fichier : résolution, codec vidéo, HDR, audio et langues audio. */
private fun Metadata.mediaFacts(): String? {
    // Ranks by height first, then bitrate, then width, so a 4K file beats a higher-bitrate 1080
    // one.
    val best = media.maxWithOrNull(compareBy({ it.videoResolution.resHeight() }, { it.bitrate }, { it.width }))
        ?: return null
    val streams = best.part.flatMap { it.stream }
    // 1 = vidéo, 2 = audio
    val video = streams.firstOrNull { it.streamType == 1 }
    val hdr = when {
        video == null -> null
        // Dolby Vision is checked before the transfer curve, so it wins when both apply.
        video.dOVIPresent -> "Dolby Vision"
        video.colorTrc.equals("smpte2084", true) -> "HDR10"
        video.colorTrc.equals("arib-std-b67", true) -> "HLG"
        else -> null
    }
    // "1080" becomes "1080p", "4k" becomes "4K", "sd" becomes "SD".
    val resolution = when (val r = best.videoResolution.lowercase()) {
        "" -> null
        "4k" -> "4K"
        else -> if (r.all { it.isDigit() }) "${r}p" else r.uppercase()
    }
    // Prefers the selected audio stream and falls back to the first one.
    val audio = streams.firstOrNull { it.streamType == 2 && it.selected }
        ?: streams.firstOrNull { it.streamType == 2 }
    val languages = streams.filter { it.streamType == 2 }
        .mapNotNull { it.language.ifBlank { it.languageCode }.takeIf { l -> l.isNotBlank() } }
        .distinct().take(4)
    val parts = listOfNotNull(
        resolution,
        best.videoCodec.uppercase().ifBlank { null },
        hdr,
        audio?.let { a -> listOf(a.codec.uppercase(), channels(a.channels)).filter { s -> s.isNotBlank() }.joinToString(" ") },
        languages.takeIf { it.isNotEmpty() }?.joinToString(", "),
    )
    return if (parts.isEmpty()) null else "Fichier : " + parts.joinToString(" · ")
}

/**
 * Non-numeric values such as "sd" rank as 0.
 */
private fun String.resHeight(): Int = when (lowercase()) {
    "4k" -> 2160
    "" -> 0
    else -> lowercase().toIntOrNull() ?: 0
}
