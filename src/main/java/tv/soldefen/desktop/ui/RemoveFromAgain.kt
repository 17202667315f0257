package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Sort un titre d'"Regarder à nouveau" : marqué non vu. */
internal suspend fun removeFromAgain(client: PlexClient, server: ServerEndpoint, item: Metadata) {
    // Clearing the watched flag is what takes the title off that list.
    client.setWatched(server, item.ratingKey, false)
}
