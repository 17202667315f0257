package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/** Background de la fiche série. */
internal suspend fun showBackgroundUrl(client: PlexClient, endpoint: ServerEndpoint, showKey: String): String? =
    runCatching { backgroundUrl(client, endpoint, showKey) }.getOrNull()
