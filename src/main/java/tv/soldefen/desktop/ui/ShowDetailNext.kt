package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Prochain épisode à regarder : l'On Deck de la série, ou null en cas d'échec.
 */
internal suspend fun showDetailNext(
  client: PlexClient,
  server: ServerEndpoint,
  showKey: String,
): Metadata? = runCatching { client.showOnDeck(server, showKey) }.getOrNull()
