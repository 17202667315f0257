package tv.soldefen.desktop.player

/**
 * Player selections: media version ([mediaIndex]), video [height], audio stream
 * ([audioId], null when none is chosen) and subtitle ([subId]).
 */
data class Choices(
    val mediaIndex: Int,
    val height: Int,
    val audioId: Int?,
    val subId: Int,
)
