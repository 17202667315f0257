/*
 * Has ffmpeg make a one-second solid red clip, plays it through mpv with MpvFrames at 32x24, and
 * checks that the first frame's centre pixel arrives as blue, green, red bytes. The test needs
 * ffmpeg on the PATH and a loadable mpv library.
 */
package tv.soldefen.mpv

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Software frames come as "bgr0" rows of w * 4 bytes, as BackgroundVideo and Letterbox read them. */
class MpvFramesTest {
    @TempDir lateinit var tmp: File

    @Test fun `a red clip gives B, G, R, x pixels`() {
        val clip = File(tmp, "red.mkv").path
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:size=64x48:rate=10",
            "-t", "1", "-c:v", "ffv1", clip).inheritIO().start()
        assertEquals(0, p.waitFor())
        // The null audio output lets the clip play without a sound device.
        val mpv = Mpv.create(MpvLib.load(emptyList()), wid = -1, options = linkedMapOf("ao" to "null"))
        val first = CompletableFuture<List<Int>>()
        val frames = MpvFrames(mpv, 32, 24) { pixels, w, h ->
            assertEquals(w * h * 4, pixels.size)
            // Byte offset of the centre pixel: for a 32x24 frame, (12 * 32 + 16) * 4 = 1600, and
            // bytes 1600 to 1602 are B, G, R.
            val at = (h / 2 * w + w / 2) * 4
            first.complete((at until at + 3).map { pixels[it].toInt() and 0xFF })
        }
        mpv.load(clip)
        // The 30-second bound makes the test fail with a timeout instead of hanging if no frame
        // ever arrives.
        val (b, g, r) = first.get(30, TimeUnit.SECONDS)
        // The loose thresholds allow for colour conversion when the red source is scaled and
        // converted.
        assertTrue(b < 40 && g < 40 && r > 215, "B, G, R = $b, $g, $r")
        frames.close()
        assertNull(mpv.get("pause"))
    }
}
