package tv.soldefen.desktop.ui

/** Yields no value for any item. */
class CastRowItemsDefaultKey : Function1<Any?, Void?> {
    /**
     * Void? admits only null, so every item gets the same null result.
     */
    override fun invoke(it: Any?): Void? = null
}
