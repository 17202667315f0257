package tv.soldefen.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import tv.soldefen.plex.model.Metadata

/** Contenu d'un élément de la liste des saisons. */
internal class SeasonItemContent(
    private val items: List<Metadata>,
    private val selectedDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val s = items[i]
        // This counts the episodes left, e.g. 10 episodes with 7 viewed leaves 3.
        val reste = s.leafCount - s.viewedLeafCount
        val label = (s.title.ifBlank { "Saison ${s.index}" }) +
                when {
                    // A season with zero episodes never gets the check mark.
                    s.leafCount > 0 && reste == 0 -> "  ✓"
                    s.viewedLeafCount > 0 -> "  · reste $reste"
                    else -> ""
                }
        // The click lambda is rebuilt only when the season or state changes.
        val onClick = remember(selectedDelegate, s) { { selectSeason(s, selectedDelegate) } }
        Btn(label, selected = s.ratingKey == selectedDelegate.value, onClick = onClick)
    }
}
