package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Charge les épisodes d'une saison. */
internal suspend fun loadChildren(client: PlexClient, server: ServerEndpoint, seasonKey: String): List<Metadata> =
    client.children(server, seasonKey)
