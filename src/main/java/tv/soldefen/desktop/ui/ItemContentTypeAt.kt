package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.Metadata

/** Type d'une entrée pour le pooling de compositions. */
internal class ItemContentTypeAt (
    private val contentType: (Metadata) -> Any?,
    private val items: List<Metadata>
) : (Int) -> Any?
{
    /**
     * i must lie within the items list, as for the keys.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
