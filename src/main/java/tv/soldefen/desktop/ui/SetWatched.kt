package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Errors from the client call are not caught here; they reach the caller.
 */
internal suspend fun setWatched(client: PlexClient, server: ServerEndpoint, item: Metadata, value: Boolean) {
    client.setWatched(server, item.ratingKey, value)
}
