package tv.soldefen.desktop.ui

class CastRowItemsKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException; key must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
