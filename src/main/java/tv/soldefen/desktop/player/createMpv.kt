/*
 * Creates the mpv player inside the window given by hwnd and starts playing the current request.
 * The end-of-file callback is installed before the first file starts. Each end event is handed to
 * handlePlaybackEnd. Apart from current, smooth, engine, store and scope, the state holders are
 * only passed through to that handler.
 */
package tv.soldefen.desktop.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

fun createMpv(
    hwnd: Long,
    store: SettingsStore,
    current: MutableState<PlayRequest>,
    smooth: MutableState<Boolean>,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    advancing: MutableState<Boolean>,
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
): Mpv {
    val mpvLog = MpvLogFile()               // journal mpv (mpv.log)
    // Options are read once from the current request and the smooth flag, so later changes to
    // smooth do not affect this instance.
    val mpv = Mpv.create(MpvRuntime.lib(), hwnd, mpvOptions(current.value, smooth.value), { mpvLog.line(it) })
    // Known before the first end of file can arrive, so handlePlaybackEnd always finds it.
    engine.value = mpv
    // Each end event runs in a new coroutine in scope, so the callback returns without waiting for
    // the handling.
    mpv.setOnEnd { reason, detail ->
        scope.launch {
            handlePlaybackEnd(
                reason, detail, store, finished, scope, closing, advancing, current, engine, pending,
                started, subAdded, positionMs, durationMs, waiting, error, onClosed,
                client, server, osd, osdUntil, prepareNext,
            )
        }
    }
    // A blank preroll name leaves the stored last preroll unchanged.
    if (current.value.prerollName.isNotBlank()) store.setPrerollLast(current.value.prerollName)
    // Starts only after engine and the end callback are set, so an early end still reaches the
    // handler.
    startFile(mpv, current.value)
    return mpv
}
