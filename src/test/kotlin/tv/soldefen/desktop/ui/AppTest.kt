/*
 * UI tests for the desktop shell, run with Compose's test runner against two local MockWebServers:
 * pms answers as the Plex server m1 and plexTv as plex.tv, both logging "METHOD target" into the
 * shared seen list. The top-level peer and container helpers are internal, and AppRulesTest builds
 * its servers with them too. Tests drive App, SearchPage, Catalog, HomePage and ShelfRow, then
 * check visible texts through shown, the requests recorded in seen and the values saved in the
 * SettingsStore. pms fails the first listing of section 2 and delays section 3's hubs by 1.5 s,
 * which the retry and interrupted-load tests rely on.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Un serveur de test : [answer] donne (code, corps) pour « MÉTHODE chemin » ; les requêtes sont notées dans [seen]. */
internal fun peer(seen: MutableList<String> = CopyOnWriteArrayList(), answer: (String) -> Pair<Int, String>) =
    MockWebServer().apply {
        // The dispatcher runs on server threads, hence the CopyOnWriteArrayList default for seen.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // seen gets the target, path plus query, while answer gets only encodedPath:
                // routes ignore query strings, yet assertions can check them, as with "PUT
                // /actions/removeFromContinueWatching?ratingKey=5".
                seen += "${request.method} ${request.target}"
                val (code, body) = answer("${request.method} ${request.url.encodedPath}")
                return MockResponse(code, body = body)
            }
        }
        start()
    }

/**
 * Wraps fields in a MediaContainer object: container("\"size\": 1") gives {"MediaContainer":
 * {"size": 1}}.
 */
internal fun container(body: String) = """{"MediaContainer": {$body}}"""

/**
 * Waits up to 30 s until at least one node shows the text, or with yes false until none does;
 * waitUntil throws on timeout.
 */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.shown(text: String, yes: Boolean = true) =
    waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == yes }

@OptIn(ExperimentalTestApi::class)
class AppTest {
    private val seen = CopyOnWriteArrayList<String>()
    /**
     * Counts calls to section 2's listing; only the first one gets a 500.
     */
    private var seriesAsked = 0
    private val pms = peer(seen) { call ->
        when (call) {
            // La section 2 échoue la première fois ; la section 3 répond lentement.
            "GET /library/sections/2/all" -> if (seriesAsked++ == 0) 500 to "{}" else 200 to container(""""Metadata": [{"ratingKey": "9", "type": "show", "title": "Starsky"}]""")
            "GET /hubs/sections/3" -> { Thread.sleep(1500); 404 to "{}" }
            "GET /identity" -> 200 to container(""""machineIdentifier": "m1"""")
            "GET /library/sections" -> 200 to container(""""Directory": [{"key": "1", "title": "Films", "type": "movie"}]""")
            "GET /hubs/sections/1" -> 200 to container(
                """"Hub": [{"hubIdentifier": "movie.inprogress.1", "Metadata": [{"ratingKey": "5", "type": "movie", "title": "Alpha", "viewOffset": 60000, "duration": 600000}]},
                    {"hubIdentifier": "movie.recentlyadded.1", "Metadata": [{"ratingKey": "6", "type": "movie", "title": "Beta"}]}]""",
            )
            "GET /library/sections/1/all" -> 200 to container(
                """"Metadata": [{"ratingKey": "7", "type": "movie", "title": "Lone Star"}, {"ratingKey": "8", "type": "movie", "title": "Star Trek"},
                    {"ratingKey": "5", "type": "movie", "title": "Alpha"}]""",
            )
            "PUT /actions/removeFromContinueWatching" -> 200 to container("")
            else -> 404 to "{}"
        }
    }
    /**
     * The single resource's connection points at pms, so a connection through plex.tv reaches m1
     * with the token stok.
     */
    private val plexTv = peer(seen) { call ->
        when (call) {
            "GET /api/v2/user" -> 200 to """{"id": 7, "username": "lea", "title": "Léa"}"""
            "GET /api/v2/resources" -> 200 to """[{"name": "Salon", "clientIdentifier": "m1", "provides": "server", "owned": true,
                "accessToken": "stok", "connections": [{"uri": "${pms.url("/").toString().trimEnd('/')}", "local": true, "relay": false}]}]"""
            else -> 404 to "{}"
        }
    }
    private val store = SettingsStore(File(Files.createTempDirectory("app").toFile(), "settings.json"))
    private val client = PlexClient("cid")
    /**
     * The same server plex.tv advertises, used directly by the tests that skip sign-in.
     */
    private val server = ServerEndpoint("m1", "Salon", pms.url("/").toString().trimEnd('/'), "stok")
    private val section = LibrarySection("1", "Films", "movie")

    @AfterTest
    fun stop() {
        pms.close()
        plexTv.close()
    }

    @Test
    fun `a saved token skips the sign-in and reaches the home page`() {
        // Set again here, because AppRulesTest points the same JVM-wide property elsewhere.
        System.setProperty("soldefen.plextv", plexTv.url("/").toString())
        store.saveToken("tok")
        store.edit { it.copy(startFullscreen = false, autoUpdate = false) }
        // La fenêtre se crée sur le fil de Swing.
        val window = FutureTask { ComposeWindow() }.also(SwingUtilities::invokeAndWait).get()
        runComposeUiTest {
            setContent { App(store, window, null) }
            shown("Films - Derniers ajouts")
            shown("Beta")
        }
        SwingUtilities.invokeAndWait(window::dispose)
        // Once the home page appears, the store is expected to hold m1 and its address, and
        // VoterAccount the username from /api/v2/user.
        assertEquals("m1", store.serverId())
        assertEquals(server.uri, store.lastServer()?.uri)
        assertEquals("lea", VoterAccount.name)
        assertTrue("GET /hubs/sections/1" in seen, seen.toString())
    }

    @Test
    fun `search finds a title`() = runComposeUiTest {
        var query by mutableStateOf("")
        // A fresh Catalog, so section 1 is listed anew for this search.
        setContent { SearchPage(client, server, listOf(section), Catalog(), query, { query = it }) {} }
        onNode(hasSetTextAction()).performTextInput("star")
        shown("Star Trek")
        shown("Lone Star")
        // Alpha is in the section but does not contain "star"; the query is expected to match
        // regardless of case, finding "Star Trek" and "Lone Star".
        assertTrue(onAllNodesWithText("Alpha").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `a section that failed is asked again by the next search`() = runBlocking {
        val catalog = Catalog()
        val sections = listOf(section, LibrarySection("2", "Séries", "show"))
        // The first load gets a 500 for section 2 and leaves it out; the second asks again and
        // appends Starsky.
        assertEquals(listOf("Lone Star", "Star Trek", "Alpha"), catalog.load(client, server, sections).map { it.title })
        assertEquals(listOf("Lone Star", "Star Trek", "Alpha", "Starsky"), catalog.load(client, server, sections).map { it.title })
    }

    @Test
    fun `a home load cut short by a change of libraries leaves no error over the cached shelves`() = runComposeUiTest {
        var sections by mutableStateOf(listOf(section))
        setContent { HomePage(client, server, sections, 0) {} }
        shown("Beta")
        // Switches to section 3, whose hubs answer slowly, then back to section 1 before that
        // answer arrives.
        runOnIdle { sections = listOf(LibrarySection("3", "Lents", "movie")) }
        waitUntil(timeoutMillis = 30_000) { "GET /hubs/sections/3" in seen }
        runOnIdle { sections = listOf(section) }
        // Le chargement interrompu se termine quand même avec ses dernières requêtes.
        waitUntil(timeoutMillis = 30_000) { seen.any { it.startsWith("GET /library/sections/3/recentlyAdded") } }
        // Gives any error from the interrupted load time to appear before checking that none is
        // shown.
        Thread.sleep(500)
        shown("Beta")
        assertTrue(onAllNodesWithText("Impossible de charger l'accueil.").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `a card menu entry reaches the server and its edit shows, a refusal shows a notice`() = runComposeUiTest {
        var notice = ""
        val alpha = Metadata(ratingKey = "5", type = "movie", title = "Alpha", viewOffset = 60_000)
        val beta = Metadata(ratingKey = "6", type = "movie", title = "Beta")
        setContent {
            val scope = rememberCoroutineScope()
            // remember keeps one menu across recompositions; only the notice callback records
            // anything.
            val menu = remember { ShellCardMenu(client, server, scope, { notice = it }, {}, {}, {}, {}) }
            CompositionLocalProvider(LocalCardMenu provides menu) {
                ShelfRow(client, server, Shelf("Films - Continuer à regarder", listOf(alpha, beta))) {}
            }
        }
        shown("Alpha")
        onNodeWithText("Alpha").performMouseInput { rightClick() }
        onNodeWithText("Retirer de Continuer à regarder").performClick()
        // The server accepted the removal, so the card is expected to leave the shelf.
        shown("Alpha", yes = false)
        assertTrue("PUT /actions/removeFromContinueWatching?ratingKey=5" in seen, seen.toString())

        // Le serveur refuse la suppression (404 ici) : la carte reste, un avis le dit.
        onNodeWithText("Beta").performMouseInput { rightClick() }
        onNodeWithText("Supprimer").performClick()
        waitUntil(timeoutMillis = 30_000) { notice.isNotEmpty() }
        assertTrue(notice.startsWith("Suppression : échec"), notice)
        assertTrue("DELETE /library/metadata/6" in seen, seen.toString())
        shown("Beta")
    }
}
