package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.Metadata

/** Clé de la i-ème entrée de la liste. */
internal class ItemKeyAt(
    private val key: (Metadata) -> Any,
    private val items: List<Metadata>
) : (Int) -> Any
{
    // An index outside the items list throws IndexOutOfBoundsException.
    override operator fun invoke(i: Int): Any = key(items[i])
}
