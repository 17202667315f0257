package tv.soldefen.desktop.ui

/** Option : valeur + libellé. */
internal data class Option(val value: String, val label: String)
