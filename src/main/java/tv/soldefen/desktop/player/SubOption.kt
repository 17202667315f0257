package tv.soldefen.desktop.player

/** Une option de sous-titre. */
data class SubOption(
    val id: Int, val label: String, val language: String,
    val forced: Boolean, val rank: Int, val external: Boolean,
    val key: String, val codec: String,
)
