package tv.soldefen.desktop.player

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Reports one playback state to the server, forwarding p and d unchanged with the request's
 * session id.
 */
internal class TimelineReport(
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val playing: PlayRequest,
    private val state: String,
    private val p: Long,
    private val d: Long,
) {
    suspend operator fun invoke() {
        client.timeline(server, playing.ratingKey, state, p, d, playing.sessionId)
    }
}
