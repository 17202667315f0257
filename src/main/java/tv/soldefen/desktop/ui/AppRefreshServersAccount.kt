package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexAccount
import tv.soldefen.plex.PlexClient

// Loads the account for the given token when refreshing the server list.
internal suspend fun appRefreshServersAccount(client: PlexClient, token: String): PlexAccount =
    client.account(token)
