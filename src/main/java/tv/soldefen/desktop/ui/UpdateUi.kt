package tv.soldefen.desktop.ui

/** Update banner state. */
internal data class UpdateUi(
    /** One-line status text. */
    val status: String = "",
    /** Non-blank when a release is on offer. */
    val offerVersion: String = "",
    val busy: Boolean = false,
    /** Download progress, or -1f when there is none. */
    val progress: Float = -1f,
)
