package tv.soldefen.desktop.player

/**
 * One audio track in the picker, pre-labelled for display. [id] identifies the stream,
 * [language] is its language and [rank] is used to order the list.
 */
data class AudioOption(
    val id: Int,
    val label: String,
    val language: String,
    val rank: Int,
)
