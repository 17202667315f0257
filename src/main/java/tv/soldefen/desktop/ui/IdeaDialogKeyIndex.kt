package tv.soldefen.desktop.ui

internal class IdeaDialogKeyIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be a valid position in items, or List.get throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
