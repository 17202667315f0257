/*
 * Moves playback to the next item without recreating mpv. It takes a queued request first, else
 * for an episode the result of nextEpisode, else it closes. A queued switch reports the item left
 * behind with a null engine, so mpv is kept and only reloaded by startFile. switchTo resets the
 * per-file state that the poll loop and close read, so reporting, subtitles and progress start
 * over. The advancing flag blocks a second call while the next episode is fetched.
 */
package tv.soldefen.desktop.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Passe à la suite : la demande suivante de la file (bonus → film, épisodes d'une série), sinon
 * l'épisode suivant donné par [prepareNext], sinon ferme le lecteur.
 */
fun goNext(
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    advancing: MutableState<Boolean>,
    current: MutableState<PlayRequest>,
    engine: MutableState<Mpv?>,
    pending: MutableState<List<PlayRequest>>,
    store: SettingsStore,
    started: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    subAdded: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    waiting: MutableState<Boolean>,
    error: MutableState<String?>,
    onClosed: (String) -> Unit,
    client: PlexClient,
    server: ServerEndpoint,
    osd: MutableState<String?>,
    osdUntil: MutableLongState,
    prepareNext: suspend (PlayRequest) -> PlayRequest?,
) {
    // An end of file and a key can both ask at once: the first one wins.
    if (closing.value || advancing.value) return
    // Without an engine there is nothing to load into, so the call does nothing.
    val mpv = engine.value ?: return
    val closeNow = {
        close(scope, closing, engine, finished, durationMs, positionMs, started, onClosed, client, server, current, "")
    }
    fun switchTo(next: PlayRequest) {
        current.value = next
        started.value = false
        finished.value = false
        subAdded.value = false
        positionMs.value = 0L
        durationMs.value = next.durationMs
        waiting.value = true
        error.value = null
        // A blank preroll name is not stored.
        if (next.prerollName.isNotBlank()) store.setPrerollLast(next.prerollName)
        // Runs on IO with the same mpv. A failed start is only logged, and the state stays on the
        // new request.
        scope.launch(Dispatchers.IO) { runCatching { startFile(mpv, next) }.onFailure { Log.e("Lecture suivante", it) } }
    }
    val old = current.value
    val queued = pending.value.firstOrNull()
    when {
        queued != null -> {
            pending.value = pending.value.drop(1)
            // The item left behind is reported stopped and its transcode ended; mpv stays.
            val end = PlayerClose(started.value, client, server,
                if (finished.value) durationMs.value else positionMs.value, durationMs.value, mutableStateOf(old), null)
            scope.launch(Dispatchers.IO) { runCatching { end() }.onFailure { Log.e("Fin de lecture", it) } }
            switchTo(queued)
        }
        // advancing makes the overlay show loading and turns away further calls until the fetch
        // ends.
        old.episode -> {
            advancing.value = true
            osd.value = "Épisode suivant…"
            osdUntil.value = System.currentTimeMillis() + 3_000
            scope.launch {
                val next = withContext(Dispatchers.IO) {
                    runCatching { nextEpisode(client, server, old, durationMs.value, prepareNext) }
                        .onFailure { Log.e("Épisode suivant", it) }.getOrNull()
                }
                advancing.value = false
                // A close that happened during the fetch wins. In that case closeNow returns at
                // once, since closing is already set.
                if (next == null || closing.value) closeNow() else switchTo(next)
            }
        }
        else -> closeNow()
    }
}
