/*
 * Returns children of a key; showDetailLoad passes a show's key to obtain its seasons.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

internal suspend fun showDetailChildren(
  client: PlexClient,
  server: ServerEndpoint,
  key: String,
): List<Metadata> = client.children(server, key)
