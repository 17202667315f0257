/*
 * Plays a queue of requests in two stacked windows: an undecorated window holds the mpv video
 * surface, and a transparent dialog of the same size holds the controls. Both windows send key
 * events to one shared key handler. All playback state lives in remembered state holders created
 * here. The key handler, engine setup, goNext and close all read and write these same objects.
 * Once the native window is showing, mpv is created off the UI thread, and its arrival starts a
 * poll loop. That loop mirrors position, duration and pause into state, skips markers and reports
 * progress.
 */
package tv.soldefen.desktop.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Rectangle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.sys.Win
import tv.soldefen.desktop.ui.Accent
import tv.soldefen.desktop.ui.Btn
import tv.soldefen.desktop.ui.Danger
import tv.soldefen.desktop.ui.Ink
import tv.soldefen.desktop.ui.Muted
import tv.soldefen.desktop.ui.Panel
import tv.soldefen.desktop.ui.Playback
import tv.soldefen.desktop.ui.Txt
import tv.soldefen.desktop.ui.clock
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.MarkerInfo
import tv.soldefen.plex.model.ServerEndpoint

/** Overlay hidden after this many idle milliseconds (kept while paused). */
private const val IDLE_MS = 3_000L

/**
 * Le lecteur : la vidéo dans une fenêtre native (mpv), les commandes dans une fenêtre
 * transparente posée dessus, aux mêmes bornes que [window] au départ. Joue [queue] dans
 * l'ordre (bonus puis film, ou un clip), puis l'épisode suivant donné par [prepareNext] (null =
 * pas de suivant). [onClosed] à la fin avec "" ou le message d'erreur à montrer ; l'appelant
 * retire alors l'écran.
 */
@Composable
fun PlayerScreen(
    client: PlexClient,
    server: ServerEndpoint,
    store: SettingsStore,
    window: ComposeWindow,
    queue: List<PlayRequest>,
    prepareNext: suspend (PlayRequest) -> PlayRequest?,
    onClosed: (String) -> Unit,
) {
    // Runs engine calls, reports and goNext work, and lives only as long as this composable.
    val scope = rememberCoroutineScope()
    // The queue must hold at least one request, because first() throws on an empty list. The
    // remaining requests wait in pending for goNext.
    val current = remember { mutableStateOf(queue.first()) }
    val pending = remember { mutableStateOf(queue.drop(1)) }
    val engine = remember { mutableStateOf<Mpv?>(null) }
    val closing = remember { mutableStateOf(false) }
    val advancing = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val finished = remember { mutableStateOf(false) }
    val subAdded = remember { mutableStateOf(false) }
    val waiting = remember { mutableStateOf(true) }
    val paused = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val osd = remember { mutableStateOf<String?>(null) }
    val osdUntil = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    // Starts from the request's own duration until mpv reports one, and the poll loop falls back
    // to it whenever mpv gives none.
    val durationMs = remember { mutableLongStateOf(queue.first().durationMs) }
    val lastActivity = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val overlayShown = remember { mutableStateOf(true) }
    val infoShown = remember { mutableStateOf(false) }
    // Read once from the store; the L key then flips it and saves it back.
    val smooth = remember { mutableStateOf(store.smooth()) }
    val fullscreen = remember { mutableStateOf(false) }
    val windowed = remember { mutableStateOf<Rectangle?>(null) }
    // Bounds of the screen the main window is on, used as the full-screen rectangle.
    val screen = remember { window.graphicsConfiguration.bounds }
    // An empty main-window rectangle falls back to the whole screen.
    val start = remember { window.bounds.takeUnless { it.isEmpty } ?: screen }
    val position = WindowPosition(start.x.dp, start.y.dp)
    val size = DpSize(start.width.dp, start.height.dp)
    // Both windows start from the same position and size, and place() in handleKey moves them
    // together, so the overlay stays exactly over the video.
    val windowState = rememberWindowState(position = position, size = size)
    val dialogState = rememberDialogState(position = position, size = size)
    // Built once, so it keeps these same state objects for the life of the screen. Both windows
    // route their key previews through it.
    val keys = remember {
        KeyHandler(
            lastActivity, current, scope, closing, advancing, engine, pending, store, started, finished,
            subAdded, positionMs, durationMs, waiting, error, onClosed, client, server, osd, osdUntil,
            prepareNext, paused, overlayShown, smooth, screen, fullscreen, windowed, windowState,
            dialogState, infoShown,
        )
    }
    // Closes with an empty message, meaning no error to show. Both window close requests and the
    // overlay's Fermer button use it.
    val closeNow = {
        close(scope, closing, engine, finished, durationMs, positionMs, started, onClosed, client, server, current, "")
    }
    val title = current.value.title

    // Undecorated video window; the black box fills the space until mpv draws.
    Window(onCloseRequest = closeNow, state = windowState, title = title, undecorated = true, onPreviewKeyEvent = keys) {
        Box(Modifier.fillMaxSize().background(Color.Black))
        LaunchedEffect(Unit) {
            // mpv needs the native window, which exists once it is shown.
            // this.window: the player's own window, not the main window passed in.
            val own = this@Window.window
            // Checks every 20 ms, since the handle read next is only usable once the window is
            // showing.
            while (!own.isShowing) delay(20)
            val hwnd = own.windowHandle
            // createMpv blocks, so it runs on Dispatchers.IO. A throw lands in onFailure instead
            // of escaping the effect.
            runCatching {
                withContext(Dispatchers.IO) {
                    createMpv(
                        hwnd, store, current, smooth, scope, finished, closing, advancing, engine, pending,
                        started, subAdded, positionMs, durationMs, waiting, error, onClosed, client, server,
                        osd, osdUntil, prepareNext,
                    )
                }
            }.onSuccess { mpv ->
                // Closed while mpv was starting: close() found no engine to destroy.
                if (closing.value) withContext(Dispatchers.IO) { mpv.destroy() }
            }.onFailure {
                Log.e("Lecteur vidéo", it)
                // Clearing waiting replaces the loading text with the error and its Fermer button.
                waiting.value = false
                error.value = "Lecteur vidéo indisponible : ${it.message}"
            }
        }
        // Transparent, non-resizable dialog over the video, using the same title and close action.
        // It takes the same key handler, so keys work whichever window has focus.
        DialogWindow(
            onCloseRequest = closeNow, state = dialogState, title = title, undecorated = true,
            transparent = true, resizable = false, onPreviewKeyEvent = keys,
        ) {
            // Loading covers both a file still opening and the wait for the next episode. onSeekTo
            // turns a fraction into milliseconds: 0.25 of 7,200,000 ms gives 1,800,000. That value
            // is shown at once and sent to mpv as an absolute seek to 1800.0 s.
            Overlay(
                current.value, positionMs.longValue, durationMs.longValue, paused.value, waiting.value || advancing.value,
                error.value, osd.value, overlayShown.value, engine.value, infoShown.value,
                onActivity = { lastActivity.longValue = System.currentTimeMillis(); overlayShown.value = true },
                onSeekTo = { f ->
                    val target = (f * durationMs.longValue).toLong()
                    positionMs.longValue = target
                    engine.value?.let { m ->
                        scope.launch(Dispatchers.IO) { runCatching { m.commandAsync("seek", (target / 1000.0).toString(), "absolute") } }
                    }
                },
                onClose = closeNow,
            )
        }
    }

    // Overlay hidden after a few idle seconds, unless paused.
    LaunchedEffect(lastActivity.longValue, paused.value) {
        // Keyed on lastActivity and paused, so each key, pointer event or pause change restarts
        // the 3 s wait, and only the latest wait can hide the overlay.
        delay(IDLE_MS)
        if (!paused.value) overlayShown.value = false
    }
    LaunchedEffect(osdUntil.longValue) {
        // A deadline already past gives a non-positive delay, which returns at once. A newer
        // deadline restarts the effect and drops the older wait.
        delay(osdUntil.longValue - System.currentTimeMillis())
        osd.value = null
    }

    // Poll loop: position, duration, pause, waiting; external subtitle once loaded; intro and
    // credits skipped; progress reported every ~10 s and on each pause change.
    LaunchedEffect(engine.value) {
        // Keyed on the engine, which is null before mpv exists and after close clears it; either
        // case ends the loop here.
        val mpv = engine.value ?: return@LaunchedEffect
        // Starting at 0 and null forces a progress report on the first tick after playback starts.
        var reported = 0L
        var reportedPaused: Boolean? = null
        val skipped = mutableSetOf<Pair<String, MarkerInfo>>()
        while (!closing.value) {
            // Reads mpv on Dispatchers.IO once per tick.
            val snap = withContext(Dispatchers.IO) { SnapshotReader(mpv)() }
            val playing = current.value
            // mpv gives seconds, so 12.345 becomes 12,345 ms. A missing position keeps the last
            // value rather than resetting the bar.
            snap.pos?.let { positionMs.longValue = (it * 1000).toLong() }
            durationMs.longValue = snap.dur?.let { (it * 1000).toLong() } ?: playing.durationMs
            paused.value = snap.paused
            // A file not yet loaded counts as waiting, so the overlay shows loading until it
            // opens.
            waiting.value = snap.waiting || !snap.loaded
            // Stays true until goNext switches files. It gates the progress reports here and the
            // stopped report in close.
            if (snap.loaded && snap.pos != null) started.value = true
            val external = playing.externalSub
            // subAdded is set before trying, so the external subtitle is tried once per file even
            // when adding it fails; goNext resets it.
            if (snap.loaded && !subAdded.value && external != null) {
                subAdded.value = true
                withContext(Dispatchers.IO) { runCatching { addExternalSubtitle(mpv, external) } }
            }
            // Settings are read every tick, so turning auto-skip on or off applies to the file
            // already playing.
            val settings = store.all()
            val pos = positionMs.longValue
            // Clips never skip. Example: an intro marker from 0 to 90,000 ms with pos 30,000 and
            // intro skip on matches, and the seek below goes to 90.0 s.
            val marker = if (!snap.loaded || playing.isClip) null else playing.meta.markers.firstOrNull {
                (it.type == "intro" && settings.autoSkipIntro || it.type == "credits" && settings.autoSkipCredits) &&
                    pos >= it.startTimeOffset && pos < it.endTimeOffset && (playing.sessionId to it) !in skipped
            }
            if (marker != null) {
                // Once per marker and file, so seeking back into it by hand is honoured.
                skipped += playing.sessionId to marker
                withContext(Dispatchers.IO) { runCatching { mpv.commandAsync("seek", (marker.endTimeOffset / 1000.0).toString(), "absolute") } }
                osd.value = if (marker.type == "intro") "Générique de début passé" else "Générique de fin passé"
                osdUntil.longValue = System.currentTimeMillis() + 2_000
            }
            val now = System.currentTimeMillis()
            // Reports every 10 s or on a pause change, only once started and never for clips. A
            // failed report is logged and the loop goes on.
            if (started.value && !playing.isClip && (now - reported >= 10_000 || snap.paused != reportedPaused)) {
                reported = now
                reportedPaused = snap.paused
                val state = if (snap.paused) "paused" else "playing"
                withContext(Dispatchers.IO) {
                    runCatching { TimelineReport(client, server, playing, state, positionMs.longValue, durationMs.longValue)() }
                        .onFailure { Log.e("Progression de lecture", it) }
                }
            }
            // Half-second tick; setting closing ends the loop at the next check.
            delay(500)
        }
    }

    // Declared after the windows, so disposed before them: mpv goes before its window.
    DisposableEffect(Unit) {
        // Set while the player is on screen and undone in onDispose; ThemeMusic is stopped on
        // entry.
        Playback.active = true
        ThemeMusic.stop()
        Win.keepAwake(true)
        onDispose {
            Playback.active = false
            Win.keepAwake(false)
            // Removed without close() (application exit).
            engine.value?.let { runCatching { it.destroy() } }
        }
    }
}

/** Commandes et informations par-dessus la vidéo. */
@Composable
private fun Overlay(
    playing: PlayRequest,
    positionMs: Long,
    durationMs: Long,
    paused: Boolean,
    loading: Boolean,
    error: String?,
    osd: String?,
    shown: Boolean,
    mpv: Mpv?,
    infoShown: Boolean,
    onActivity: () -> Unit,
    onSeekTo: (Float) -> Unit,
    onClose: () -> Unit,
) {
    // Fraction under the pointer while the bar is dragged, null otherwise. While set, the bar and
    // clock show it instead of the playing position.
    val drag = remember { mutableStateOf<Float?>(null) }
    val info = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Restarts when the panel opens or the engine changes. It reads once a second, and only while
    // the panel is shown and mpv exists.
    LaunchedEffect(infoShown, mpv) {
        while (infoShown && mpv != null) {
            info.value = withContext(Dispatchers.IO) { InfoReader(mpv)() }
            delay(1_000)
        }
    }
    val shade = Ink.copy(alpha = 0.75f)
    // Pointer events anywhere on the overlay go to watchOverlayActivity with onActivity, which
    // shows the controls and restarts the idle timer.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { watchOverlayActivity(onActivity) } }) {
        // An error keeps the title and the bar visible even after the idle delay.
        if (shown || error != null) {
            Column(
                Modifier.align(Alignment.TopStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(shade, Color.Transparent))).padding(24.dp),
            ) {
                Txt(playing.title, size = 22.sp, weight = FontWeight.SemiBold, lines = 1)
                Txt(playing.info, color = Muted, size = 13.sp, lines = 1)
            }
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, shade))).padding(24.dp),
            ) {
                // A zero duration gives 0 instead of dividing by zero; 600,000 of 2,400,000 ms
                // gives 0.25.
                SeekBar(drag.value ?: if (durationMs > 0) positionMs.toFloat() / durationMs else 0f, drag, onSeekTo)
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    // While dragging, the clock shows the time under the pointer: 0.5 of 2,400,000
                    // ms reads as 1,200,000 ms.
                    Txt((if (paused) "Pause · " else "") + clock(drag.value?.let { (it * durationMs).toLong() } ?: positionMs), size = 13.sp)
                    Txt(clock(durationMs), color = Muted, size = 13.sp)
                }
            }
        }
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            // An error takes the place of the loading text.
            if (error != null) {
                Txt(error, color = Danger, size = 16.sp)
                Btn("Fermer", Modifier.padding(top = 16.dp), primary = true, onClick = onClose)
            } else if (loading) Txt("Chargement…", color = Accent, size = 15.sp)
            if (osd != null) Txt(osd, size = 18.sp, weight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 12.dp).background(shade, RoundedCornerShape(8.dp)).padding(12.dp))
        }
        if (infoShown) {
            // The first row is the request's own info, followed by the rows read from mpv.
            Column(Modifier.align(Alignment.TopEnd).padding(24.dp).width(380.dp).background(Panel, RoundedCornerShape(8.dp)).padding(16.dp)) {
                (listOf("Lecture" to playing.info) + info.value).forEach { (k, v) ->
                    Row(Modifier.padding(vertical = 2.dp)) {
                        Txt(k, color = Muted, size = 13.sp, modifier = Modifier.width(120.dp))
                        Txt(v, size = 13.sp)
                    }
                }
            }
        }
    }
}

/** Barre de progression ; un glisser la suit et cherche au relâchement. */
@Composable
private fun SeekBar(fraction: Float, drag: MutableState<Float?>, onSeekTo: (Float) -> Unit) {
    // Each gesture goes to awaitSeekDrag with the shared drag state and onSeekTo.
    Box(
        Modifier.fillMaxWidth().height(20.dp)
            .pointerInput(Unit) { awaitEachGesture { awaitSeekDrag(onSeekTo, drag) } },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.fillMaxWidth().height(4.dp).background(Muted.copy(alpha = 0.4f), RoundedCornerShape(2.dp)))
        // Coerced because the position can run past a stale duration; a fraction of 1.2 still
        // fills the bar exactly.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(Accent, RoundedCornerShape(2.dp)))
    }
}
