package tv.soldefen.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.soldefen.plex.model.LibrarySection

internal class RailItemContent(
    private val items: List<LibrarySection>,
    private val moving: String?,
    private val sectionMenu: (LibrarySection) -> List<MenuEntry>,
    private val open: Boolean,
    private val selected: String?,
    private val onMove: (String, Int) -> Unit,
    private val onSection: (LibrarySection) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index falls outside items, so the lazy list's item count must match
        // items.size.
        val section = items[index]
        // No context menu while a section is being moved
        val menuEntries = remember(moving, sectionMenu, section) {
            { if (moving == null) sectionMenu(section) else emptyList<MenuEntry>() }
        }
        MenuArea(entries = menuEntries) {
            // onUp and onDown pass steps of -1 and 1 to onMove; each callback is remembered per
            // section, so RailEntry gets the same lambdas across recompositions.
            RailEntry(
                key = section.key,
                title = section.title,
                open = open,
                selected = section.key == selected,
                moving = section.key == moving,
                onUp = remember(onMove, section) { { onMove(section.key, -1) } },
                onDown = remember(onMove, section) { { onMove(section.key, 1) } },
                onClick = remember(onSection, section) { { onSection(section) } },
            )
        }
    }
}
