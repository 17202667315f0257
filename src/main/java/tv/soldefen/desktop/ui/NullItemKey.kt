package tv.soldefen.desktop.ui

/** Fonction par défaut d'un item : renvoie toujours null. */
internal class NullItemKey : (Any?) -> Any?
{
    /**
     * Every input, including null, gives null.
     */
    override fun invoke(item: Any?): Any?
    {
        return null
    }
}
