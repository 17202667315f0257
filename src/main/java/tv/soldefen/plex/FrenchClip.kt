package tv.soldefen.plex

import tv.soldefen.plex.model.Metadata

/** Clip en français : une piste audio française, sinon un marqueur VF/VOSTFR/Français dans le titre. */
fun Metadata.isFrenchClip(): Boolean =
    media.any { m -> m.part.any { p -> p.stream.any { it.streamType == 2 && isFrench(it.languageTag, it.languageCode, it.language) } } } ||
        frenchMarker.containsMatchIn(title)

/** Codes et noms qui désignent le français (fr, fre, fra, fr-FR, fr_CA, « Français »…). */
private val frenchNames = setOf("fr", "fre", "fra", "french", "français", "francais")

private fun isFrench(vararg languages: String): Boolean =
    languages.any { it.trim().lowercase().substringBefore('-').substringBefore('_') in frenchNames }

/** Un marqueur de version française, comme mot entier (« VFX » ou « Frenchie » n'en sont pas). */
private val frenchMarker = Regex(
    "(?<![\\p{L}\\p{N}])(VF|VFF|VFQ|VOSTFR|French|Français)(?![\\p{L}\\p{N}])",
    setOf(RegexOption.IGNORE_CASE),
)
