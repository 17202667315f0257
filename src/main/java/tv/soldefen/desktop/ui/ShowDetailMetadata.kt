/*
 * Fetches a show's metadata; unlike showDetailNext, failures are not caught and reach the caller.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

internal suspend fun showDetailMetadata(
  client: PlexClient,
  server: ServerEndpoint,
  showKey: String,
): Metadata? = client.metadata(server, showKey)
