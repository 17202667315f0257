/*
 * Turns a per-item content-type function into one that takes an index and applies it to
 * items[index].
 */
package tv.soldefen.desktop.ui

class CastRowContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
