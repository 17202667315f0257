/*
 * Checks isFrenchClip on minimal Metadata built by clip(), with one media, one part and the given
 * streams. A clip counts as French through an audio stream (type 2) whose language code, tag or
 * name is French. A French marker in the title, such as VF, vostfr, FRANÇAIS or French, also
 * counts.
 */
package tv.soldefen.plex

import kotlin.test.Test
import kotlin.test.assertEquals
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.MediaPart
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.StreamInfo

class FrenchClipTest {
    private fun clip(title: String, vararg streams: StreamInfo) =
        Metadata(title = title, media = listOf(MediaInfo(part = listOf(MediaPart(stream = streams.toList())))))

    @Test
    fun `a French audio track or a French title marker makes a French clip`() {
        val french = listOf(
            clip("Bande-annonce", StreamInfo(streamType = 2, languageCode = "fre")),
            clip("Trailer", StreamInfo(streamType = 2, languageTag = "fr-FR")),
            clip("Trailer", StreamInfo(streamType = 2, language = "Français")),
            clip("Bande-annonce VF", StreamInfo(streamType = 2, languageCode = "eng")),
            clip("Teaser (vostfr)"),
            clip("Trailer - FRANÇAIS"),
            clip("Featurette French"),
        )
        // A French subtitle stream (type 3) alone is not enough. Title words that merely contain
        // such letters, like "VFX" or "Frenchie", and an empty title must not match.
        val other = listOf(
            clip("Trailer", StreamInfo(streamType = 2, languageCode = "eng"), StreamInfo(streamType = 3, languageCode = "fra")),
            clip("VFX Breakdown"),
            clip("The Frenchie"),
            clip(""),
        )
        assertEquals(french.map { true }, french.map { it.isFrenchClip() })
        assertEquals(other.map { false }, other.map { it.isFrenchClip() })
    }
}
