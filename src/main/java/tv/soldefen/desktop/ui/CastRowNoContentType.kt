package tv.soldefen.desktop.ui

/** Yields no value for any item. */
class CastRowNoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
