package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

private class LibraryPageLoader(
    private val style: StyleCard?,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val section: LibrarySection,
    private val pane: LibraryPane,
    private val isMovie: Boolean,
    private val sagas: MutableState<Boolean>,
) {
    suspend operator fun invoke(): List<Any> =
        when {
            style != null -> client.itemsByGenre(server, section.key, style.keys)
            pane == LibraryPane.NEWS -> newsRows(client, server, section)
            pane == LibraryPane.LIBRARY && sagasEnabled(sagas) && isMovie -> client.itemsWithCollections(server, section.key)
            pane == LibraryPane.LIBRARY -> client.items(server, section.key)
            else -> client.collections(server, section.key)
        }
}
