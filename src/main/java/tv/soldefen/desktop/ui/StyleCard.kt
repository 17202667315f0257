/*
 * Holds a label with its list of keys, compared by value.
 */
package tv.soldefen.desktop.ui

data class StyleCard(val label: String, val keys: List<String>)
