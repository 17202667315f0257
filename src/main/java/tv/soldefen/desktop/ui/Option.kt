package tv.soldefen.desktop.ui

/** Option : valeur + libellé. */
private data class Option(val value: String, val label: String)
