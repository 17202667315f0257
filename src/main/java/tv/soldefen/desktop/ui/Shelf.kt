/*
 * Groups a title with a list of Metadata items; data-class equality compares both fields.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.Metadata

data class Shelf(val title: String, val items: List<Metadata>)
