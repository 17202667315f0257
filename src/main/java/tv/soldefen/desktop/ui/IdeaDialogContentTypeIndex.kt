package tv.soldefen.desktop.ui

internal class IdeaDialogContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be a valid position in items; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
