/*
 * Asks the client to delete one library item on the given server, identified by its rating key.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

internal fun deleteShellItem(
    client: PlexClient,
    server: ServerEndpoint,
    item: Metadata,
) {
    client.deleteItem(server, item.ratingKey)
}
