package tv.soldefen.desktop.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Ferme le lecteur, une seule fois : rapport « stopped », fin de la conversion, destruction de
 * mpv, puis [onClosed] avec [message] ("" ou l'erreur à afficher). Un film lu jusqu'au bout est
 * rapporté à sa durée, donc vu.
 */
fun close(
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    engine: MutableState<Mpv?>,
    finished: MutableState<Boolean>,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    started: MutableState<Boolean>,
    onClosed: (String) -> Unit,
    client: PlexClient,
    server: ServerEndpoint,
    current: MutableState<PlayRequest>,
    message: String,
) {
    if (closing.value) return
    closing.value = true
    val mpv = engine.value
    engine.value = null
    val time = if (finished.value) durationMs.value else positionMs.value
    val end = PlayerClose(started.value, client, server, time, durationMs.value, current, mpv)
    scope.launch {
        // NonCancellable: onClosed removes the player, which cancels scope.
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching { end() }.onFailure { Log.e("Fin de lecture", it) }
            // A failed report must not leave mpv alive in a window about to go.
            runCatching { mpv?.destroy() }
        }
        onClosed(message)
    }
}
