package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

internal class CollectionChildrenLoader(
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val collection: Metadata,
) {
    /**
     * Unlike the other loaders, exceptions from client.children reach the caller uncaught.
     */
    suspend operator fun invoke() = client.children(server, collection.ratingKey)
}
