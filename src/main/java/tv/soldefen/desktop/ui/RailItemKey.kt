package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.LibrarySection

internal class RailItemKey(
    private val key: (LibrarySection) -> Any,
    private val items: List<LibrarySection>,
) : (Int) -> Any {
    /**
     * Maps a lazy list index to that section's key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
