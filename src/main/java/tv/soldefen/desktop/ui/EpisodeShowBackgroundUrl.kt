package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Background de la série d'un épisode, cherché par la clé grand-parent du metadata ; null en cas d'échec. */
internal suspend fun episodeShowBackgroundUrl(client: PlexClient, endpoint: ServerEndpoint, metadata: Metadata): String? =
    runCatching { backgroundUrl(client, endpoint, metadata.grandparentRatingKey) }.getOrNull()
