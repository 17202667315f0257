package tv.soldefen.mpv

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.File

/** The libmpv C API (client.h, render.h) as used by [Mpv] and [MpvFrames]. */
internal interface MpvApi : Library {
    fun mpv_client_api_version(): NativeLong
    fun mpv_error_string(error: Int): String
    fun mpv_free(data: Pointer)
    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_terminate_destroy(ctx: Pointer)
    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_request_log_messages(ctx: Pointer, minLevel: String): Int
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer
    fun mpv_wakeup(ctx: Pointer)
    fun mpv_command(ctx: Pointer, args: Array<String?>): Int
    fun mpv_command_async(ctx: Pointer, replyUserdata: Long, args: Array<String?>): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
    fun mpv_get_property(ctx: Pointer, name: String, format: Int, data: Pointer): Int
    fun mpv_render_context_create(res: PointerByReference, mpv: Pointer, params: Pointer): Int
    fun mpv_render_context_set_update_callback(ctx: Pointer, callback: UpdateCallback?, data: Pointer?)
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)

    /** mpv_render_update_fn: only signals, render.h forbids mpv calls from it. */
    fun interface UpdateCallback : Callback {
        fun invoke(data: Pointer?)
    }
}

/** libc's setlocale: libmpv refuses to start unless LC_NUMERIC is "C". */
internal interface CLib : Library {
    fun setlocale(category: Int, locale: String?): Pointer?
}

/** Xlib's process-wide error handler, which mpv's X11 output replaces and resets. */
internal interface XLib : Library {
    fun XSetErrorHandler(handler: Pointer?): Pointer?
}

/** A loaded libmpv, found by [load]. */
class MpvLib private constructor(internal val api: MpvApi, val name: String) {
    internal val libc: CLib? by lazy { if (Platform.isWindows()) null else runCatching { Native.load(Platform.C_LIBRARY_NAME, CLib::class.java) }.getOrNull() }
    internal val x11: XLib? by lazy { if (Platform.isLinux()) runCatching { Native.load("libX11.so.6", XLib::class.java) }.getOrNull() else null }

    companion object {
        // mpv takes and gives UTF-8 everywhere, whatever the system code page.
        private val options = mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")

        /**
         * Loads libmpv: first a library file in one of [dirs] (the DLLs on Windows), then the
         * system's libmpv by file name, then by short name. Throws UnsatisfiedLinkError listing
         * every attempt when none loads.
         */
        fun load(dirs: List<File>): MpvLib {
            val files = when {
                Platform.isWindows() -> listOf("libmpv-2.dll", "mpv-2.dll", "mpv-1.dll")
                Platform.isMac() -> listOf("libmpv.2.dylib", "libmpv.dylib")
                else -> listOf("libmpv.so.2", "libmpv.so", "libmpv.so.1")
            }
            val short = if (Platform.isWindows()) listOf("libmpv-2", "mpv-2", "mpv") else listOf("mpv")
            val tries = dirs.flatMap { dir -> files.map { File(dir, it) } }.filter { it.isFile }
                .map { it.absolutePath } + files + short
            val failures = mutableListOf<String>()
            for (name in tries) {
                try {
                    val api = Native.load(name, MpvApi::class.java, options)
                    api.mpv_client_api_version()
                    return MpvLib(api, name)
                } catch (e: Throwable) {
                    failures += "$name: ${e.message}"
                }
            }
            throw UnsatisfiedLinkError("libmpv introuvable :\n" + failures.joinToString("\n"))
        }
    }
}
