package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Charge les enfants d'une série. */
internal suspend fun loadChildren(client: PlexClient, server: ServerEndpoint, showKey: String): List<Metadata> =
    client.children(server, showKey)
