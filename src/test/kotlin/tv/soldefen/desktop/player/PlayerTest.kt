/*
 * Drives the player's playback chain end to end: a real mpv drawing into an AWT canvas, a real
 * PlexClient talking to a local MockWebServer, and a SettingsStore in a temporary folder. Every
 * HTTP request the server receives is queued in requests, so a test can read back the timeline
 * reports the player sent. Rig gathers the mutable states that createMpv, handlePlaybackEnd and
 * KeyHandler are all given, so the assertions read the very objects the player changes. A typical
 * test builds a Rig, calls start (or puts an engine in place itself), blocks on closedWith, then
 * checks titles, store contents and timelines. Clips are produced on the fly by ffmpeg, which has
 * to be runnable by name.
 */
package tv.soldefen.desktop.player

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowState
import com.sun.jna.Native
import java.awt.Canvas
import java.awt.Frame
import java.awt.Rectangle
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.io.TempDir
import tv.soldefen.desktop.data.Prefs
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.mpv.EndReason
import tv.soldefen.mpv.Mpv
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** The player's chain on a real mpv (Xvfb window) and a real PlexClient against a stand-in server. */
class PlayerTest {
    /**
     * JUnit injects a new folder for each test, so the settings file and the clips always start
     * empty.
     */
    @TempDir lateinit var tmp: File
    /**
     * Concurrent queue because the dispatcher adds from MockWebServer threads while the test
     * thread filters it.
     */
    private val requests = ConcurrentLinkedQueue<RecordedRequest>()
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // Only /library/metadata/42 gets real metadata, for the transcode test; every
                // other path, timeline reports included, gets an empty JSON object with the
                // default status 200.
                return MockResponse(body = metadataJson.takeIf { request.url.encodedPath == "/library/metadata/42" } ?: "{}")
            }
        }
        start()
    }
    /**
     * trimEnd drops the slash that url("/") ends with, so uri is the bare server root.
     */
    private val server = ServerEndpoint(clientIdentifier = "srv", uri = web.url("/").toString().trimEnd('/'), accessToken = "tok")
    private val client = PlexClient("test-client")
    /**
     * Lazy because tmp is injected only after the instance is built; reading it during
     * construction would hit an uninitialized lateinit.
     */
    private val store by lazy { SettingsStore(File(tmp, "settings.json")) }
    /**
     * The Canvas is component 0, whose native id start hands to mpv as the window to draw into.
     */
    private val frame = Frame("player").apply { add(Canvas()); setSize(160, 120) }

    /**
     * The frame is disposed on the Swing thread, where it was shown, and the server is closed so
     * its port is released.
     */
    @AfterTest fun done() {
        SwingUtilities.invokeAndWait { frame.dispose() }
        web.close()
    }

    /** A tiny clip of [seconds] made by ffmpeg. */
    private fun clip(seconds: Int): String = File(tmp, "clip$seconds.mkv").also {
        // lavfi testsrc generates a synthetic 64x48 pattern at 10 frames per second; -t cuts it to
        // the requested seconds and -y overwrites a leftover file.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
            "-t", "$seconds", "-c:v", "mpeg4", it.path).inheritIO().start()
        // A non-zero ffmpeg exit fails the test here instead of surfacing later as an mpv load
        // error.
        assertEquals(0, p.waitFor())
    }.path

    /**
     * ratingKey and title are both set to title and duration to 1000 ms; the signature is
     * "title|sig", which prerollBad later holds, and only prerolls get the key "title.mp4", which
     * prerollLast later returns.
     */
    private fun req(title: String, url: String, kind: ClipKind = ClipKind.FEATURE, type: String = "episode") =
        PlayRequest.clip(url, title, kind, "tok", "$title|sig", if (kind == ClipKind.PREROLL) "$title.mp4" else "",
            Metadata(ratingKey = title, type = type, title = title, duration = 1000))

    /**
     * Returns the (ratingKey, time) pairs of the /:/timeline reports with this state, in arrival
     * order; a film stopped at 10 s gives ("Film", "10000").
     */
    private fun timelines(state: String) = requests.filter { it.url.encodedPath == "/:/timeline" && it.url.queryParameter("state") == state }
        .map { it.url.queryParameter("ratingKey") to it.url.queryParameter("time") }

    /** Every piece of player state, as PlayerScreen holds it; mpv in the test window. */
    private inner class Rig(queue: List<PlayRequest>, val next: suspend (PlayRequest) -> PlayRequest? = { null }) {
        // SupervisorJob keeps one failing child from cancelling the others; Dispatchers.Swing runs
        // the player's coroutines on the event thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
        // The first request is current and the rest wait in pending, in order.
        val current = mutableStateOf(queue.first())
        val pending = mutableStateOf(queue.drop(1))
        val engine = mutableStateOf<Mpv?>(null)
        val closing = mutableStateOf(false)
        val advancing = mutableStateOf(false)
        val started = mutableStateOf(false)
        val finished = mutableStateOf(false)
        val subAdded = mutableStateOf(false)
        val waiting = mutableStateOf(true)
        val paused = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val osd = mutableStateOf<String?>(null)
        val osdUntil = mutableLongStateOf(0L)
        val positionMs = mutableLongStateOf(0L)
        val durationMs = mutableLongStateOf(queue.first().durationMs)
        // Completed with the text given to onClosed: the tests expect an empty string for a normal
        // close and the error text for a failure.
        val closed = CompletableDeferred<String>()
        val onClosed: (String) -> Unit = { closed.complete(it) }
        val titles = mutableListOf<String>()

        // The frame is shown first, because a component has a native window id only once it is
        // displayed.
        fun start(): Mpv {
            SwingUtilities.invokeAndWait { frame.isVisible = true }
            val wid = Native.getComponentID(frame.getComponent(0))
            // Records each request that becomes current.
            Thread { while (!closed.isCompleted) { current.value.title.let { if (titles.lastOrNull() != it) titles += it }; Thread.sleep(20) } }.start()
            // The bare mutableStateOf(false) is the one state not kept in the rig, so no test can
            // read it.
            return createMpv(wid, store, current, mutableStateOf(false), scope, finished, closing, advancing, engine, pending,
                started, subAdded, positionMs, durationMs, waiting, error, onClosed, client, server, osd, osdUntil, next)
        }

        // Calls the end-of-playback handler directly with an empty message, letting a test feed
        // EndReason values without playing anything.
        fun end(reason: EndReason) = handlePlaybackEnd(reason, "", store, finished, scope, closing, advancing, current, engine,
            pending, started, subAdded, positionMs, durationMs, waiting, error, onClosed, client, server, osd, osdUntil, next)

        // Lazy, so a KeyHandler is built only by the test that presses keys; the window geometry,
        // window states and extra flags are fresh values no test reads.
        val keys by lazy {
            KeyHandler(mutableLongStateOf(0L), current, scope, closing, advancing, engine, pending, store, started, finished,
                subAdded, positionMs, durationMs, waiting, error, onClosed, client, server, osd, osdUntil, next, paused,
                mutableStateOf(true), mutableStateOf(false), Rectangle(0, 0, 640, 480), mutableStateOf(false),
                mutableStateOf(null), WindowState(), DialogState(), mutableStateOf(false))
        }

        // Blocks up to 60 s for onClosed; withTimeout throws if the player never closes, which
        // fails the test.
        fun closedWith(): String = runBlocking { withTimeout(60_000) { closed.await() } }
    }

    /**
     * Re-evaluates check every 50 ms and fails with the message what once 30 s have gone by.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) { assertTrue(System.currentTimeMillis() < end, what); Thread.sleep(50) }
    }

    /**
     * Expected chain: preroll Bonus, then E1 from pending, then E2 returned by next; next returns
     * null after E2, and the player closes.
     */
    @Test fun `a clip played to its end moves on to the next request, then the next episode, then closes`() {
        val c = clip(1)
        val rig = Rig(listOf(req("Bonus", c, ClipKind.PREROLL), req("E1", c))) { old -> if (old.title == "E1") req("E2", c) else null }
        val mpv = rig.start()
        assertEquals("", rig.closedWith())
        assertEquals(listOf("Bonus", "E1", "E2"), rig.titles)
        assertEquals("Bonus.mp4", store.prerollLast())
        // nextEpisode reported each finished episode at its duration.
        assertEquals(listOf("E1" to "1000", "E2" to "1000"), timelines("stopped"))
        // After the close the engine slot is expected to be cleared, and mpv to return null when
        // asked for pause.
        assertNull(rig.engine.value)
        assertNull(mpv.get("pause"))
    }

    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key) = KeyEvent(key, KeyEventType.KeyDown)

    @Test fun `keys pause, seek and close`() {
        // A 30 s clip with a matching durationMs, so a 10 s seek stays inside the file.
        val rig = Rig(listOf(req("Film", clip(30), type = "movie").copy(durationMs = 30_000)))
        val mpv = rig.start()
        // Waits until mpv has loaded the file and reports a position, so the keys act on a playing
        // clip.
        until("lecture") { mpv.loaded && mpv.double("time-pos") != null }
        assertTrue(rig.keys(press(Key.Spacebar)))
        until("pause") { mpv.flag("pause") }
        assertTrue(rig.paused.value)
        assertTrue(rig.keys(press(Key.DirectionRight)))
        // The 9.5 threshold tolerates mpv landing slightly before 10 s, while positionMs is still
        // expected to read exactly 10000.
        until("seek") { (mpv.double("time-pos") ?: 0.0) >= 9.5 }
        assertEquals(10_000L, rig.positionMs.longValue)
        // started is set by hand; Escape is then expected to send a stopped report at 10000 ms.
        rig.started.value = true
        assertTrue(rig.keys(press(Key.Escape)))
        assertEquals("", rig.closedWith())
        assertEquals(listOf("Film" to "10000"), timelines("stopped"))
    }

    /**
     * absent.mkv is never created, so mpv cannot load it; the preroll is expected to be skipped,
     * its signature Bad|sig stored as bad, and Film played next.
     */
    @Test fun `a failing preroll is skipped and recorded as bad`() {
        val rig = Rig(listOf(req("Bad", File(tmp, "absent.mkv").path, ClipKind.PREROLL), req("Film", clip(1), type = "movie")))
        rig.start()
        assertEquals("", rig.closedWith())
        assertEquals(listOf("Bad", "Film"), rig.titles)
        assertEquals(setOf("Bad|sig"), store.prerollBad())
    }

    /**
     * A feature that fails is not skipped: the player closes with its message, and nothing is
     * stored as a bad preroll.
     */
    @Test fun `a failing feature closes with its message`() {
        val rig = Rig(listOf(req("Film", File(tmp, "absent.mkv").path, type = "movie")))
        rig.start()
        assertEquals("Lecture impossible : loading failed. Détails dans le journal mpv.log.", rig.closedWith())
        assertTrue(store.prerollBad().isEmpty())
    }

    @Test fun `handlePlaybackEnd - stop is ignored, a keyless failing preroll moves on, the end of a film closes it as watched`() {
        // With prerollKey cleared, the failing preroll is expected to move on without being
        // recorded as bad.
        val rig = Rig(listOf(req("P", "absent.mkv", ClipKind.PREROLL).copy(prerollKey = ""), req("Film", "absent.mkv", type = "movie")))
        // A headless mpv (window id 0, null audio output) put in engine by hand, since start is
        // not called here.
        val mpv = Mpv.create(MpvRuntime.lib(), 0, mapOf("ao" to "null"))
        rig.engine.value = mpv
        // Runs on the Swing dispatcher, the same thread the rig's scope uses, so each state change
        // is visible to the next assertion.
        runBlocking(Dispatchers.Swing) {
            rig.end(EndReason.STOP)
            assertEquals("P", rig.current.value.title)
            assertFalse(rig.closing.value)
            rig.end(EndReason.ERROR)
            assertEquals("Film", rig.current.value.title)
            assertTrue(store.prerollBad().isEmpty())
            rig.started.value = true
            rig.positionMs.longValue = 400
            // EOF at position 400 of a 1000 ms film: the expected stopped report carries 1000, the
            // duration, not the position.
            rig.end(EndReason.EOF)
        }
        assertEquals("", rig.closedWith())
        assertEquals(listOf("Film" to "1000"), timelines("stopped"))
        assertNull(mpv.get("pause"))
    }

    @Test fun `mpv options and the transcode address`() {
        // Prefs.store points at this test's store, so the preroll volume of 30 set next is the one
        // the bonus options are expected to carry.
        Prefs.store = store
        store.edit { it.copy(prerollVolume = 30) }
        val bonus = mpvOptions(req("B", "u", ClipKind.PREROLL), smooth = true)
        assertEquals("30", bonus["volume"])
        assertEquals("display-resample", bonus["video-sync"])
        val film = mpvOptions(req("F", "u"), smooth = false)
        assertEquals(listOf("100", "no", "audio", "X-Plex-Token: tok"),
            listOf(film["volume"], film["keep-open"], film["video-sync"], film["http-header-fields"]))

        // prepare asks for /library/metadata/42, answered with metadataJson (1080p hevc, stream 11
        // audio, stream 12 subtitles); asking for 480 is expected to force a transcode at 854x480
        // and 2000 kbit/s with burned-in subtitles.
        val r = PlayRequest.prepare(client, server, "cid", Metadata(ratingKey = "42"), fromStart = true, Choices(0, 480, 11, 12))
        assertTrue(r.transcoding)
        val url = r.url.toHttpUrl()
        assertEquals("/video/:/transcode/universal/start.m3u8", url.encodedPath)
        val q = url.queryParameterNames.associateWith { url.queryParameter(it) }
        assertEquals("/library/metadata/42", q["path"])
        assertEquals("854x480", q["videoResolution"])
        assertEquals(listOf("2000", "burn", "12", "11", r.sessionId, "cid", "Android", "tok"),
            listOf(q["maxVideoBitrate"], q["subtitles"], q["subtitleStreamID"], q["audioStreamID"], q["session"],
                q["X-Plex-Client-Identifier"], q["X-Plex-Platform"], q["X-Plex-Token"]))
        assertTrue(q["X-Plex-Client-Profile-Extra"]!!.contains("videoCodec=hevc,h264&audioCodec=aac,ac3,eac3"))
        assertTrue(q["X-Plex-Client-Profile-Extra"]!!.endsWith("name=audio.channels&value=6)"))
        // No space or plus in the URL means every query value came out percent-encoded.
        assertFalse(r.url.contains(' ') || r.url.contains('+'))
    }

    /**
     * Declared after web, but the dispatcher reads it only when a request arrives, after
     * construction has finished.
     */
    private val metadataJson = """{"MediaContainer": {"size": 1, "Metadata": [{"ratingKey": "42", "type": "movie", "title": "F",
        "Media": [{"height": 1080, "videoCodec": "hevc", "Part": [{"id": 7, "key": "/library/parts/7/f.mkv", "Stream": [
        {"id": 11, "streamType": 2, "index": 1, "languageTag": "fr"}, {"id": 12, "streamType": 3, "index": 2, "languageTag": "en"}]}]}]}]}}"""
}
