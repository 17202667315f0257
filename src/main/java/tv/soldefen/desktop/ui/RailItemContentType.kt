package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.LibrarySection

internal class RailItemContentType(
    private val contentType: (LibrarySection) -> Any?,
    private val items: List<LibrarySection>,
) : (Int) -> Any? {
    /**
     * Maps a lazy list index to that section's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
