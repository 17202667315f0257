package tv.soldefen.desktop.ui

// Default item key: no explicit key for any item.
internal object IdeaDialogNoKey : (Any?) -> Void? {
    /**
     * Void? can only hold null, so null is the only possible result.
     */
    override fun invoke(p1: Any?): Void? = null
}
