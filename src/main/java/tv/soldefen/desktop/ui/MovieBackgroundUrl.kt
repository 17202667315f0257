package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Background de la fiche film, cherché par la clé grand-parent du metadata ; null en cas d'échec. */
internal suspend fun movieBackgroundUrl(client: PlexClient, endpoint: ServerEndpoint, metadata: Metadata): String? =
    runCatching { backgroundUrl(client, endpoint, metadata.grandparentRatingKey) }.getOrNull()
