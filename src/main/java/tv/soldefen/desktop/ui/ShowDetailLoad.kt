package tv.soldefen.desktop.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Chargement des données d'écran série, en PARALLÈLE : les métadonnées, les
 * saisons, et l'épisode du « prochain à regarder » — l'On Deck de la série.
 * Renvoie (métadonnées, saisons, prochain épisode ou null).
 */
internal suspend fun showDetailLoad(
    client: PlexClient,
    server: ServerEndpoint,
    showKey: String,
): Triple<Metadata?, List<Metadata>, Metadata?> = coroutineScope {
  // All three requests start together on the IO dispatcher before any await.
  val show = async(Dispatchers.IO) { showDetailMetadata(client, server, showKey) }
  val seasons = async(Dispatchers.IO) { showDetailChildren(client, server, showKey) }
  val next = async(Dispatchers.IO) { showDetailNext(client, server, showKey) }
  // A metadata or list failure cancels the siblings and rethrows; the next-episode fetch returns
  // null instead.
  Triple(show.await(), seasons.await(), next.await())
}
