/*
 * Pairs one RailIconKind with a text tag; data class equality compares both fields.
 */
package tv.soldefen.desktop.ui

data class RailLook(val icon: RailIconKind, val tag: String)
