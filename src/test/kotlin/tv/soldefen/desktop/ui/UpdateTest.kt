/*
 * Exercises the update check and the installer download against a local MockWebServer. Its
 * dispatcher serves the shared version string, a byte array shaped like an installer, and an HTML
 * page for every other path. The server URL goes into the "soldefen.updates" system property
 * before any test runs. The first test changes the served version between two checks, so the
 * result goes from no offer to an offer.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import tv.soldefen.desktop.sys.UpdateOffer
import tv.soldefen.desktop.sys.Updater

class UpdateTest {
    companion object {
        /**
         * Shared by all tests in the class and read by the dispatcher on each request, so changing
         * it changes what the next version check receives.
         */
        var version = "1.3.2"
        // Un .msi : signature OLE et au moins 5 Mo.
        private val msi = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte()) + ByteArray(5_000_000)
        private val updates = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.url.encodedPath) {
                    "/dl/version.txt" -> MockResponse(200, body = version)
                    "/dl/Soldefen.msi" -> MockResponse.Builder().body(Buffer().write(msi)).build()
                    else -> MockResponse(200, body = "<html>pas un installeur</html>")
                }
            }
            start()
        }

        /**
         * Companion initializers run in textual order, so the server is already started here and
         * url() returns its real port.
         */
        init {
            // Read when Updater is first used.
            System.setProperty("soldefen.updates", updates.url("/dl/").toString())
        }
    }

    @Test
    fun `an offer is found only when newer, downloaded and checked`() {
        // With "1.3.2" served, the check must yield no offer.
        assertNull(checkUpdateResult().getOrThrow())
        version = "9.9.9"
        val offer = checkUpdateResult().getOrThrow()!!
        assertEquals("9.9.9", offer.version)
        val ui = mutableStateOf(UpdateUi(offerVersion = offer.version))
        val file = downloadUpdate(offer, ui).getOrThrow()
        assertEquals(msi.size.toLong(), file.length())
        // A progress of exactly 1f shows the download wrote its progress into the Compose state
        // through to the end of the transfer.
        assertEquals(1f, ui.value.progress)
        file.delete()
    }

    @Test
    fun `a file that is not an installer is refused and removed`() {
        // No dispatcher branch matches /dl/notes.html, so it gets the HTML page and the download
        // receives a body that is not an installer.
        val offer = UpdateOffer("9.9.8", updates.url("/dl/notes.html").toString(), "test")
        val result = downloadUpdate(offer, mutableStateOf(UpdateUi()))
        assertTrue(result.exceptionOrNull()!!.message!!.contains("installeur"))
        // The refused download must not stay in the temp directory under the name built from the
        // offer version.
        assertFalse(File(System.getProperty("java.io.tmpdir"), "Soldefen-9.9.8.msi").exists())
    }

    @Test
    fun `versions compare number by number`() {
        assertTrue(Updater.newer("1.3.10", "1.3.9"))
        assertTrue(Updater.newer("v1.4", "1.3.2"))
        assertFalse(Updater.newer("1.3.2", "1.3.2"))
        // Versions compare as numbers, part by part, so 10 beats 9, and a leading "v" is ignored.
        // A missing trailing part does not make "1.3.0" newer than "1.3".
        assertFalse(Updater.newer("1.3", "1.3.0"))
        assertFalse(Updater.newer("1.2.9", "1.3"))
    }
}
