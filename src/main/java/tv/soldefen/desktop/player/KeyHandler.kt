/*
 * Wraps the player's key handling as a Compose key-event callback. It holds every state holder and
 * dependency that handleKey needs and passes each KeyEvent on with all of them unchanged. Most
 * values are MutableState or MutableLongState holders, so handleKey can both read and write them,
 * and any change shows up wherever the caller shares the same holders. The result is the Boolean
 * handleKey returns, which is how Compose key handlers mark an event as consumed.
 */
package tv.soldefen.desktop.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowState
import java.awt.Rectangle
import kotlinx.coroutines.CoroutineScope
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * invoke passes the fields to handleKey by position, so adding or reordering a constructor
 * parameter means updating that argument list too.
 */
internal class KeyHandler(
    private val lastActivity: MutableLongState,
    private val current: MutableState<PlayRequest>,
    private val scope: CoroutineScope,
    private val closing: MutableState<Boolean>,
    private val advancing: MutableState<Boolean>,
    private val engine: MutableState<Mpv?>,
    private val pending: MutableState<List<PlayRequest>>,
    private val store: SettingsStore,
    private val started: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val subAdded: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val waiting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onClosed: (String) -> Unit,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val osd: MutableState<String?>,
    private val osdUntil: MutableLongState,
    private val prepareNext: suspend (PlayRequest) -> PlayRequest?,
    private val paused: MutableState<Boolean>,
    private val overlayShown: MutableState<Boolean>,
    private val smooth: MutableState<Boolean>,
    private val screen: Rectangle,
    private val fullscreen: MutableState<Boolean>,
    private val windowed: MutableState<Rectangle?>,
    private val windowState: WindowState,
    private val dialogState: DialogState,
    private val infoShown: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Arguments follow handleKey's positional order, with event last; swapping two holders of the
     * same type, such as started and finished, would still compile but mix up the state.
     */
    override fun invoke(event: KeyEvent): Boolean = handleKey(
        lastActivity, current, scope, closing, advancing, engine, pending, store,
        started, finished, subAdded, positionMs, durationMs, waiting, error,
        onClosed, client, server, osd, osdUntil, prepareNext, paused,
        overlayShown, smooth, screen, fullscreen, windowed, windowState, dialogState,
        infoShown, event,
    )
}
