package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Charge les métadonnées d'un item. */
internal suspend fun loadMetadata(client: PlexClient, server: ServerEndpoint, ratingKey: String): Metadata? =
    client.metadata(server, ratingKey)
