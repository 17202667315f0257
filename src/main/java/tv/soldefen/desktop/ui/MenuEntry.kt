package tv.soldefen.desktop.ui

/** Une entrée de menu. */
data class MenuEntry(
    val label: String,
    val enabled: Boolean = true,
    val danger: Boolean = false,
    val action: () -> Unit,
)
