/*
 * Checks the download machinery end to end against a MockWebServer that serves film and season
 * metadata, a 300 000-byte random video, an SRT subtitle, a throttled /slow body and a 403 for
 * anything else. One test builds jobs from Plex metadata with startItemDownload and
 * startFolderDownload; the others build a DownloadJob by hand and hand it to Downloads.start.
 * Every test polls the job until it is no longer active, then checks its state and which files
 * remain in a fresh temp directory, including the ".part" file used while writing.
 */
package tv.soldefen.desktop.ui

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import tv.soldefen.desktop.sys.DownloadFile
import tv.soldefen.desktop.sys.DownloadJob
import tv.soldefen.desktop.sys.DownloadState
import tv.soldefen.desktop.sys.Downloads
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

class DownloadTest {
    /**
     * Fixed seed 4, so the same bytes are served and compared on every run.
     */
    private val video = Random(4).nextBytes(300_000)
    private val tokens = mutableListOf<String?>()
    private val pms = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val ok = { body: String -> MockResponse(200, body = container(body)) }
                return when (request.url.encodedPath) {
                    "/library/metadata/10" -> ok(
                        """"Metadata": [{"ratingKey": "10", "type": "movie", "title": "Film", "year": 2010, "Media": [{"Part": [
                            {"key": "/library/parts/1/file.mkv", "file": "/data/Film.2010.mkv", "size": ${video.size},
                             "Stream": [{"streamType": 3, "key": "/library/streams/5", "languageTag": "fr", "codec": "srt"}]}]}]}]""",
                    )
                    "/library/metadata/20/children" -> ok(
                        """"Metadata": [{"ratingKey": "21", "type": "episode", "title": "Pilote", "grandparentTitle": "Série",
                            "parentIndex": 1, "index": 1, "Media": [{"Part": [{"key": "/library/parts/2/ep.mkv", "file": "/data/Serie.S01E01.mkv"}]}]}]""",
                    )
                    "/library/parts/1/file.mkv", "/library/parts/2/ep.mkv" -> {
                        // Only the two video parts log their X-Plex-Token header, so the film and
                        // the episode give exactly two entries.
                        tokens += request.headers["X-Plex-Token"]
                        MockResponse.Builder().body(Buffer().write(video)).build()
                    }
                    "/library/streams/5" -> MockResponse(200, body = "1\n00:00:01,000 --> 00:00:02,000\nBonjour\n")
                    "/slow" -> MockResponse.Builder().body(Buffer().write(video)).throttleBody(8_192, 100, TimeUnit.MILLISECONDS).build()
                    else -> MockResponse(403, body = "")
                }
            }
        }
        start()
    }
    private val dir = Files.createTempDirectory("dl").toFile()
    private val client = PlexClient("cid")
    /**
     * Base URL with no trailing slash and token "stok", the value the download requests are
     * expected to send.
     */
    private val server = ServerEndpoint("m1", "Salon", pms.url("/").toString().trimEnd('/'), "stok")

    @AfterTest
    fun stop() = pms.close()

    /**
     * Polls every 20 ms and fails with "délai dépassé" once 30 s have passed without what()
     * turning true.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "délai dépassé" }
            Thread.sleep(20)
        }
    }

    /**
     * Waits for the job to stop being active, then reads its final state.
     */
    private fun finished(job: DownloadJob) = until { !job.active }.let { job.state }

    @Test
    fun `a film and a season are written whole from the server, with the film's subtitles`() {
        // The target name is the basename of the part's "file" path; the lambda maps that name
        // into dir.
        val film = runBlocking { startItemDownload(client, server, Metadata(ratingKey = "10", type = "movie")) { File(dir, it) } }!!
        assertEquals(DownloadState.DONE, finished(film))
        assertContentEquals(video, File(dir, "Film.2010.mkv").readBytes())
        // The subtitle is written beside the film as its base name, language tag and codec:
        // Film.2010.fr.srt.
        assertTrue(File(dir, "Film.2010.fr.srt").readText().contains("Bonjour"))

        val season = Metadata(ratingKey = "20", type = "season", title = "Saison 1", parentTitle = "Série")
        // Season files go under a folder for the show title, then one for the season with a
        // two-digit number (parentIndex 1 becomes "Saison 01").
        val all = runBlocking { startFolderDownload(client, server, season) { dir } }!!
        assertEquals(DownloadState.DONE, finished(all))
        assertContentEquals(video, File(dir, "Série/Saison 01/Serie.S01E01.mkv").readBytes())
        assertEquals(listOf<String?>("stok", "stok"), tokens)
        // Each finished file has lost its ".part" name.
        assertTrue(dir.walk().none { it.name.endsWith(".part") })
    }

    @Test
    fun `a refused download is reported and leaves nothing`() {
        val target = File(dir, "refus.mkv")
        // No dispatcher case matches this path, so the server answers 403.
        val job = DownloadJob("Refus", listOf(DownloadFile(pms.url("/library/parts/9/x.mkv").toString(), target)), "stok", dir)
        Downloads.start(job)
        assertEquals(DownloadState.FAILED, finished(job))
        assertTrue(job.message.startsWith("Le serveur refuse le téléchargement"))
        // Neither the target nor its ".part" file is left after the refusal.
        assertFalse(target.exists() || File(dir, "refus.mkv.part").exists())
    }

    @Test
    fun `the part file stays until complete, and a cancelled download leaves no file`() {
        val target = File(dir, "lent.mkv")
        val partial = File(dir, "lent.mkv.part")
        // /slow sends 8 192 bytes each 100 ms, so 300 000 bytes take about 3.7 s, leaving time to
        // see the partial file.
        val job = DownloadJob("Lent", listOf(DownloadFile(pms.url("/slow").toString(), target)), "stok", dir)
        Downloads.start(job)
        // done > 0 means bytes have arrived, so the ".part" file must exist while the target does
        // not yet.
        until { job.done > 0 }
        assertTrue(partial.exists() && !target.exists())
        job.cancel()
        assertEquals(DownloadState.CANCELLED, finished(job))
        assertFalse(target.exists() || partial.exists())
    }
}
