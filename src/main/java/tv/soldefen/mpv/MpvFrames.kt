package tv.soldefen.mpv

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Software rendering of an [Mpv] created with wid = -1: each new video frame is rendered as
 * "bgr0" (B, G, R, x; rows of exactly w * 4 bytes) and handed to [onFrame] on the render thread,
 * in a buffer reused for the next frame. Create it before the first load. [close] frees the
 * render context, then destroys [mpv].
 */
class MpvFrames(
    val mpv: Mpv,
    private val width: Int,
    private val height: Int,
    private val onFrame: (pixels: ByteArray, w: Int, h: Int) -> Unit,
) : AutoCloseable {
    private val api = mpv.lib.api
    private val wake = Semaphore(0)
    @Volatile private var stop = false
    // Kept in fields: mpv holds the callback and reads the parameters, the GC must not free them.
    private val onUpdate = MpvApi.UpdateCallback { wake.release() }
    private val swType = Memory(3).apply { setString(0, "sw") }
    private val size = Memory(8).apply { setInt(0, width); setInt(4, height) }
    private val format = Memory(5).apply { setString(0, "bgr0") }
    private val stride = Memory(Native.SIZE_T_SIZE.toLong()).apply {
        if (Native.SIZE_T_SIZE == 8) setLong(0, width * 4L) else setInt(0, width * 4)
    }
    private val buffer = Memory(width * height * 4L)
    private val pixels = ByteArray(width * height * 4)
    private val renderParams = params(17 to size, 18 to format, 19 to stride, 20 to buffer)
    private val ctx: Pointer
    private val thread: Thread

    init {
        val out = PointerByReference()
        val rc = mpv.call { api.mpv_render_context_create(out, it, params(1 to swType)) }
            ?: throw IllegalStateException("mpv détruit")
        if (rc < 0) throw IllegalStateException("mpv_render_context_create : ${api.mpv_error_string(rc)}")
        ctx = out.value
        api.mpv_render_context_set_update_callback(ctx, onUpdate, null)
        thread = Thread({ renderLoop() }, "mpv-frames").apply { isDaemon = true; start() }
    }

    private fun renderLoop() {
        while (!stop) {
            wake.tryAcquire(1, TimeUnit.SECONDS)
            if (stop) break
            // Bit 0 = MPV_RENDER_UPDATE_FRAME: a new frame is due.
            if (api.mpv_render_context_update(ctx) and 1L == 0L) continue
            if (api.mpv_render_context_render(ctx, renderParams) < 0) continue
            buffer.read(0, pixels, 0, pixels.size)
            runCatching { onFrame(pixels, width, height) }
        }
    }

    @Synchronized
    override fun close() {
        if (stop) return
        stop = true
        wake.release()
        thread.join()
        api.mpv_render_context_set_update_callback(ctx, null, null)
        api.mpv_render_context_free(ctx)
        mpv.destroy()
    }

    private companion object {
        /** A mpv_render_param[] ({int type; void* data}), ended by {0, NULL}. */
        fun params(vararg items: Pair<Int, Pointer>): Memory {
            val step = 2L * Native.POINTER_SIZE
            return Memory(step * (items.size + 1)).apply {
                clear()
                items.forEachIndexed { i, (type, data) -> setInt(i * step, type); setPointer(i * step + Native.POINTER_SIZE, data) }
            }
        }
    }
}
