package tv.soldefen.desktop.player

/** Instantané de l'état de lecture. */
internal data class Snapshot(
    val pos: Double?,
    val dur: Double?,
    val paused: Boolean,
    val waiting: Boolean,
    val loaded: Boolean,
)
