package tv.soldefen.desktop.player

import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Passe à l'épisode suivant : rapporte la fin de l'actuel comme « stopped », libère la
 * session de transco, puis prépare le suivant via [prepareNext].
 * Renvoie null si la préparation échoue.
 */
suspend fun nextEpisode(
  client: PlexClient, server: ServerEndpoint, old: PlayRequest, duration: Long,
  prepareNext: suspend (PlayRequest) -> PlayRequest?,
): PlayRequest? {
  // Rapporte la fin de l'actuel comme « stopped ».
  client.timeline(server, old.ratingKey, "stopped", time = duration,
    duration = duration, sessionId = old.sessionId)
  // The transcode session is released only for a transcoded stream, after the stopped report and
  // before the next one is prepared.
  if (old.transcoding) client.stopTranscode(server, old.sessionId)
  // Any failure while preparing the next episode is logged and returns null.
  return try { prepareNext(old) } catch (e: Throwable) { Log.e("Épisode suivant", e); null }
}
