package tv.soldefen.desktop.ui

internal class CastRowInitials : Function1<String, CharSequence> {
    /**
     * Empty input gives an empty string; uppercasing may lengthen it, e.g. "ß" becomes "SS".
     */
    override fun invoke(it: String): CharSequence = it.take(1).uppercase()
}
