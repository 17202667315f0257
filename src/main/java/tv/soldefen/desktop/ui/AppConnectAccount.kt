package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexAccount
import tv.soldefen.plex.PlexClient

// Loads the account for the given token while connecting.
internal suspend fun appConnectAccount(client: PlexClient, token: String): PlexAccount =
    client.account(token)
