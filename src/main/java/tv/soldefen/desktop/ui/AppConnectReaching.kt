package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

// Probes one server while connecting; the result is whatever `PlexClient.reach` reports for it.
internal suspend fun appConnectReaching(client: PlexClient, server: ServerEndpoint): ServerEndpoint? =
    client.reach(server)
