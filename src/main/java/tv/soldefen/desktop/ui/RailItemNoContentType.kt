package tv.soldefen.desktop.ui

/**
 * Returns null for every item, so all rail items share one content type.
 */
internal object RailItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
