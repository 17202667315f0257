/*
 * Ends a playback session. It reports "stopped" to the server only if playback had started and the
 * request is not a clip, stops server transcoding if the request used it, then destroys mpv. Only
 * the destroy step is caught, and its failure is logged and returned as a Result.
 */
package tv.soldefen.desktop.player

import androidx.compose.runtime.MutableState
import tv.soldefen.desktop.sys.Log
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

internal class PlayerClose(
    private val wasStarted: Boolean,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val time: Long,
    private val duration: Long,
    private val current: MutableState<PlayRequest>,
    private val mpv: Mpv?,
) {
    suspend operator fun invoke(): Result<Unit?> {
        val playing = current.value
        if (wasStarted && !playing.isClip) {
            client.timeline(
                server,
                playing.ratingKey,
                "stopped",
                time,
                duration,
                playing.sessionId,
            )
        }
        if (playing.transcoding) {
            client.stopTranscode(server, playing.sessionId)
        }
        // A null mpv gives a successful Result holding null.
        return runCatching { mpv?.destroy() }
            .also { result -> result.exceptionOrNull()?.let { error -> Log.e("Arrêt de mpv", error) } }
    }
}
