package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.Metadata

/**
 * Pairs the menu's entries with the CardEdits holding in-session card edits.
 */
interface CardMenu {
    val edits: CardEdits

    // The menu entries offered for an item shown in the given place.
    fun entries(item: Metadata, place: Place): List<MenuEntry>
}
