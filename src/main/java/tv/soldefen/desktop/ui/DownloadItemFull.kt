package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Re-fetch l'item complet (null en cas d'échec). */
internal suspend fun downloadItemFull(client: PlexClient, server: ServerEndpoint, item: Metadata): Metadata? =
    runCatching { client.metadata(server, item.ratingKey) }.getOrNull()
