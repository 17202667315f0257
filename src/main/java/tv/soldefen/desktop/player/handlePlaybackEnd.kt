/*
 * Turns the reason mpv gives for a file ending into the next step for the player. On a normal end
 * or a failed preroll, the queue moves on through goNext. On any other failure, close shuts the
 * player down with a message. The function holds no state of its own and only forwards the shared
 * state holders.
 */
package tv.soldefen.desktop.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.mpv.EndReason
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/** Fin de lecture : passe au suivant, écarte un preroll en échec, ou ferme avec un message d'erreur. */
fun handlePlaybackEnd(
    reason: EndReason,
    detail: String,
    store: SettingsStore,
    finished: MutableState<Boolean>,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    advancing: MutableState<Boolean>,
    current: MutableState<PlayRequest>,
    engine: MutableState<Mpv?>,
    pending: MutableState<List<PlayRequest>>,
    started: MutableState<Boolean>,
    subAdded: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    waiting: MutableState<Boolean>,
    error: MutableState<String?>,
    onClosed: (message: String) -> Unit,
    client: PlexClient,
    server: ServerEndpoint,
    osd: MutableState<String?>,
    osdUntil: MutableLongState,
    prepareNext: suspend (PlayRequest) -> PlayRequest?,
) {
    // Any reason other than EOF or ERROR is ignored, leaving all state unchanged.
    when (reason) {
        EndReason.EOF -> {
            // Set before goNext runs, so the next step sees the clip as finished.
            finished.value = true
            goNext(
                scope, closing, advancing, current, engine,
                pending, store, started, finished, subAdded,
                positionMs, durationMs, waiting, error,
                onClosed, client, server, osd, osdUntil, prepareNext,
            )
        }

        EndReason.ERROR -> {
            Log.i("mpv : fin sur erreur ($detail)")
            // Read before goNext, which may replace current with the next request.
            val failed = current.value
            if (failed.kind == ClipKind.PREROLL) {
                // A blank key is not recorded, so such a preroll can still be picked again.
                if (failed.prerollKey.isNotBlank()) store.addPrerollBad(failed.prerollKey)
                goNext(
                    scope, closing, advancing, current, engine,
                    pending, store, started, finished, subAdded,
                    positionMs, durationMs, waiting, error,
                    onClosed, client, server, osd, osdUntil, prepareNext,
                )
            } else {
                // Only non-preroll clips get here, so a failed main item ends the session instead
                // of moving on.
                close(
                    scope, closing, engine, finished, durationMs, positionMs, started,
                    onClosed, client, server, current,
                    "Lecture impossible : $detail. Détails dans le journal mpv.log.",
                )
            }
        }

        else -> {}
    }
}
