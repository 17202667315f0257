package tv.soldefen.mpv

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/** Why a file ended (mpv_end_file_reason). */
enum class EndReason {
    EOF, STOP, QUIT, ERROR, REDIRECT, UNKNOWN;

    companion object {
        fun of(code: Int): EndReason = when (code) {
            0 -> EOF
            2 -> STOP
            3 -> QUIT
            4 -> ERROR
            5 -> REDIRECT
            else -> UNKNOWN
        }
    }
}

/**
 * One libmpv player. Its events are read by its own thread, which keeps [loaded] current, feeds
 * the log sink and calls the [setOnEnd] callback. The synchronous calls work from any thread and
 * block while the core is busy. After [destroy] getters give null/false and actions throw
 * IllegalStateException.
 */
class Mpv private constructor(
    internal val lib: MpvLib,
    private var handle: Pointer?,
    private val logSink: ((String) -> Unit)?,
    // AWT's X error handler, put back after mpv's X11 output has reset it (Linux, wid > 0).
    private val xHandler: Pointer?,
) {
    private val api = lib.api
    // Read lock per call, write lock to free the handle: no call ever uses a freed handle.
    private val lock = ReentrantReadWriteLock()
    @Volatile private var closed = false
    @Volatile private var onEnd: ((EndReason, String) -> Unit)? = null

    /** True between FILE_LOADED and the end of that file. */
    @Volatile var loaded: Boolean = false
        private set

    private val events = Thread({ eventLoop() }, "mpv-events").apply { isDaemon = true }

    /** [callback] runs on the event thread: it must not block nor call [destroy]. */
    fun setOnEnd(callback: (reason: EndReason, detail: String) -> Unit) {
        onEnd = callback
    }

    fun command(vararg args: String) = action("command ${args.firstOrNull()}") { api.mpv_command(it, arrayOf(*args, null)) }

    /** Queued: the reply is not awaited. */
    fun commandAsync(vararg args: String) = action("command ${args.firstOrNull()}") { api.mpv_command_async(it, 0L, arrayOf(*args, null)) }

    fun set(name: String, value: String) = action("set $name") { api.mpv_set_property_string(it, name, value) }

    fun get(name: String): String? = call { h ->
        val p = api.mpv_get_property_string(h, name) ?: return@call null
        try { p.getString(0, "UTF-8") } finally { api.mpv_free(p) }
    }

    fun double(name: String): Double? = call { h ->
        val out = Memory(8)
        if (api.mpv_get_property(h, name, FORMAT_DOUBLE, out) < 0) null else out.getDouble(0)
    }

    fun flag(name: String): Boolean = call { h ->
        val out = Memory(4)
        api.mpv_get_property(h, name, FORMAT_FLAG, out) >= 0 && out.getInt(0) != 0
    } ?: false

    /** Plays [url] in place of the current file. */
    fun load(url: String) = command("loadfile", url, "replace")

    /** Stops the event thread and frees the player; later calls do nothing. */
    @Synchronized
    fun destroy() {
        val h = lock.read { handle } ?: return
        if (closed) return
        closed = true
        api.mpv_wakeup(h)
        if (Thread.currentThread() !== events) events.join()
        lock.write {
            handle ?: return
            api.mpv_terminate_destroy(h)
            handle = null
            loaded = false
            if (xHandler != null) lib.x11?.XSetErrorHandler(xHandler)
        }
    }

    internal fun <T> call(block: (Pointer) -> T): T? = lock.read { handle?.takeUnless { closed }?.let(block) }

    private fun action(what: String, block: (Pointer) -> Int) {
        val rc = call(block) ?: throw IllegalStateException("mpv détruit")
        if (rc < 0) throw IllegalStateException("mpv $what : ${api.mpv_error_string(rc)}")
    }

    private fun eventLoop() {
        val h = handle ?: return
        while (!closed) {
            val ev = api.mpv_wait_event(h, -1.0)
            when (ev.getInt(0)) {
                EVENT_SHUTDOWN -> return
                EVENT_LOG -> logSink?.let { sink ->
                    val m = ev.getPointer(16) ?: return@let
                    fun str(i: Int) = m.getPointer(i * Native.POINTER_SIZE.toLong())?.getString(0, "UTF-8") ?: ""
                    sink("[${str(0)}] ${str(1)}: ${str(2).trimEnd('\n')}")
                }
                EVENT_START_FILE -> loaded = false
                EVENT_FILE_LOADED -> loaded = true
                EVENT_END_FILE -> {
                    loaded = false
                    val data = ev.getPointer(16)
                    val reason = EndReason.of(data?.getInt(0) ?: -1)
                    val detail = if (reason == EndReason.ERROR) api.mpv_error_string(data!!.getInt(4)) else ""
                    runCatching { onEnd?.invoke(reason, detail) }
                }
            }
        }
    }

    companion object {
        private const val FORMAT_FLAG = 3
        private const val FORMAT_DOUBLE = 5
        private const val EVENT_SHUTDOWN = 1
        private const val EVENT_LOG = 2
        private const val EVENT_START_FILE = 6
        private const val EVENT_END_FILE = 7
        private const val EVENT_FILE_LOADED = 8

        /**
         * Creates and starts a player. [wid] > 0: video in that native window (HWND, X11
         * window id); -1: no window, frames through the render API ([MpvFrames]); 0: no video
         * output (audio). [options] are set in order before start; a refused one is logged and
         * skipped. [logSink] receives mpv's log lines (info and above).
         */
        fun create(lib: MpvLib, wid: Long, options: Map<String, String>, logSink: ((String) -> Unit)? = null): Mpv {
            val api = lib.api
            // mpv_create returns NULL unless numbers are formatted the C way (LC_NUMERIC 1 on glibc, 4 on Darwin).
            lib.libc?.setlocale(if (Platform.isMac()) 4 else 1, "C")
            val h = api.mpv_create() ?: throw IllegalStateException("mpv_create a échoué")
            val all = linkedMapOf<String, String>()
            when {
                wid > 0 -> {
                    all["wid"] = wid.toString()
                    // AWT is X11 on Linux: an explicit X11 GPU context, also without acceleration.
                    if (Platform.isLinux()) { all["vo"] = "gpu"; all["gpu-context"] = "x11egl" }
                }
                wid == -1L -> all["vo"] = "libmpv"
                else -> all["vo"] = "null"
            }
            all.putAll(options)
            for ((k, v) in all) {
                val rc = api.mpv_set_option_string(h, k, v)
                if (rc < 0) (logSink ?: System.err::println)("[soldefen] option refusée $k=$v : ${api.mpv_error_string(rc)}")
            }
            if (logSink != null) api.mpv_request_log_messages(h, "info")
            // Swap trick: XSetErrorHandler gives back the handler it replaces.
            val x11 = if (wid > 0) lib.x11 else null
            val xHandler = x11?.XSetErrorHandler(null)?.also { x11.XSetErrorHandler(it) }
            val rc = api.mpv_initialize(h)
            if (rc < 0) {
                api.mpv_terminate_destroy(h)
                throw IllegalStateException("mpv_initialize : ${api.mpv_error_string(rc)}")
            }
            return Mpv(lib, h, logSink, xHandler).also { it.events.start() }
        }
    }
}
