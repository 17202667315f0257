/*
 * Toggles a season's watched flag on the server: wasSeen true marks it unwatched, false watched.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

internal suspend fun setSeasonWatched(
  client: PlexClient,
  server: ServerEndpoint,
  season: Metadata,
  wasSeen: Boolean,
) {
  client.setWatched(server, season.ratingKey, !wasSeen)
}
