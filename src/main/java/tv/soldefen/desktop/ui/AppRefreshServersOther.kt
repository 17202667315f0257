package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

// Re-probes another server when refreshing the server list; if it can't be reached, the
// endpoint as it was known is kept.
internal suspend fun appRefreshServersOther(client: PlexClient, other: ServerEndpoint): ServerEndpoint =
    client.reach(other) ?: other
