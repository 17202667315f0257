/*
 * Closed set of screens the desktop UI can show; some cases carry the key, section or item to
 * open.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata

internal sealed class Page {
    data object Home : Page()
    /**
     * Plain class, so two Library pages compare by identity, not by section.
     */
    class Library(val section: LibrarySection, val state: LibraryState = LibraryState()) : Page()
    data class Movie(val ratingKey: String) : Page()
    data class Show(val showKey: String, val seasonKey: String?) : Page()
    data class Collection(val item: Metadata) : Page()
    data object Search : Page()
    data object Settings : Page()
}
