/*
 * Turns one key-down into a player action and reports whether it consumed the key. Each handled
 * key first counts as activity, then changes the shared state and may show a short OSD message.
 * Its mpv call goes to Dispatchers.IO through mpvDo or a launched coroutine. The next-item and
 * close keys go through goNext and close, so those functions' guards apply. Full screen moves the
 * video window and the overlay together.
 */
package tv.soldefen.desktop.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Rectangle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Touches du lecteur : Espace/K pause, ←/→ ±10 s (Maj : ±60 s), A audio, S sous-titres,
 * I informations, F/F11/Entrée plein écran, L fluidité, N épisode suivant, Échap ferme
 * (passe le bonus, ou quitte d'abord le panneau ou le plein écran). Renvoie true si la touche
 * est prise. Les appels à mpv partent hors du fil de l'interface.
 */
fun handleKey(
    lastActivity: MutableLongState,
    current: MutableState<PlayRequest>,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    advancing: MutableState<Boolean>,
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
    paused: MutableState<Boolean>,
    overlayShown: MutableState<Boolean>,
    smooth: MutableState<Boolean>,
    screen: Rectangle,
    fullscreen: MutableState<Boolean>,
    windowed: MutableState<Rectangle?>,
    windowState: WindowState,
    dialogState: DialogState,
    infoShown: MutableState<Boolean>,
    event: KeyEvent,
): Boolean {
    // Key-ups, and any key while closing, are not consumed and pass on.
    if (event.type != KeyEventType.KeyDown || closing.value) return false
    lastActivity.longValue = System.currentTimeMillis()
    overlayShown.value = true
    // Captured once. A null engine turns mpv actions into no-ops while the local state still
    // changes.
    val mpv = engine.value
    fun show(text: String) {
        osd.value = text
        osdUntil.longValue = System.currentTimeMillis() + 2_000
    }
    // Errors from mpv are swallowed here.
    fun mpvDo(action: (Mpv) -> Unit) {
        if (mpv != null) scope.launch(Dispatchers.IO) { runCatching { action(mpv) } }
    }
    fun next() = goNext(
        scope, closing, advancing, current, engine, pending, store, started, finished, subAdded,
        positionMs, durationMs, waiting, error, onClosed, client, server, osd, osdUntil, prepareNext,
    )
    // Both states get the same rectangle, so the overlay keeps covering the video.
    fun place(r: Rectangle) {
        val position = WindowPosition(r.x.dp, r.y.dp)
        val size = DpSize(r.width.dp, r.height.dp)
        windowState.position = position
        windowState.size = size
        dialogState.position = position
        dialogState.size = size
    }
    // Going full screen first saves the current window rectangle. Leaving restores it, or the
    // whole screen if none was saved.
    fun toggleFullscreen() {
        if (!fullscreen.value) {
            val p = windowState.position
            windowed.value = Rectangle(p.x.value.toInt(), p.y.value.toInt(),
                windowState.size.width.value.toInt(), windowState.size.height.value.toInt())
            place(screen)
        } else place(windowed.value ?: screen)
        fullscreen.value = !fullscreen.value
    }
    when (event.key) {
        Key.Spacebar, Key.K, Key.MediaPlayPause -> {
            // The flag flips locally at once, and the next poll replaces it with mpv's own pause
            // state.
            val pause = !paused.value
            paused.value = pause
            mpvDo { it.set("pause", if (pause) "yes" else "no") }
            show(if (pause) "Pause" else "Lecture")
        }
        Key.DirectionLeft, Key.DirectionRight -> {
            // Shift+Left gives −60 and Right alone gives +10. At 5,000 ms, Left gives −5,000,
            // which is coerced to 0 below.
            val step = (if (event.isShiftPressed) 60 else 10) * (if (event.key == Key.DirectionLeft) -1 else 1)
            mpvDo { it.commandAsync("seek", step.toString(), "relative") }
            // The bar moves at once; the next poll gives mpv's own position.
            positionMs.longValue = (positionMs.longValue + step * 1000L).coerceIn(0L, durationMs.longValue.coerceAtLeast(0L))
            show(if (step < 0) "−${-step} s" else "+$step s")
        }
        // A failed cycle shows a fallback label instead.
        Key.A -> if (mpv != null) scope.launch {
            show(withContext(Dispatchers.IO) { runCatching { CycleAudioLabel(mpv)() }.getOrDefault("Audio : indisponible") })
        }
        Key.S -> if (mpv != null) scope.launch {
            show(withContext(Dispatchers.IO) { runCatching { CycleSubtitlesLabel(mpv)() }.getOrDefault("Sous-titres : indisponibles") })
        }
        Key.I -> infoShown.value = !infoShown.value
        Key.F, Key.F11, Key.Enter -> toggleFullscreen()
        Key.L -> {
            val on = !smooth.value
            smooth.value = on
            // Saved so the next player starts with the same choice.
            store.saveSmooth(on)
            mpvDo { m -> smoothOptions(on).forEach { (k, v) -> m.set(k, v) } }
            show(if (on) "Fluidité : activée" else "Fluidité : désactivée")
        }
        // For anything but an episode, N is not consumed.
        Key.N -> if (current.value.episode) next() else return false
        // Escape undoes the innermost state first. It closes the info panel, then skips a preroll,
        // then leaves full screen, and only then closes the player.
        Key.Escape -> when {
            infoShown.value -> infoShown.value = false
            current.value.kind == ClipKind.PREROLL -> next()
            fullscreen.value -> toggleFullscreen()
            else -> close(scope, closing, engine, finished, durationMs, positionMs, started, onClosed, client, server, current, "")
        }
        else -> return false
    }
    // Every branch that reaches here consumed the key.
    return true
}
