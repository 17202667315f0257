package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/** Background d'un item cherché par sa clé ; null en cas d'échec. */
internal suspend fun ownBackgroundUrl(
    client: PlexClient,
    endpoint: ServerEndpoint,
    ratingKey: String,
): String? = runCatching { backgroundUrl(client, endpoint, ratingKey) }.getOrNull()
