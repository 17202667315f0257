package tv.soldefen.desktop.player

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Reports one playback state to the server, forwarding time and duration unchanged with the request's
 * session id.
 */
internal class TimelineReport(
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val playing: PlayRequest,
    private val state: String,
    private val time: Long,
    private val duration: Long,
) {
    suspend operator fun invoke() {
        client.timeline(server, playing.ratingKey, state, time, duration, playing.sessionId)
    }
}
