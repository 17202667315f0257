/*
 * Tests the library page's panes and the idea draw against a MockWebServer that returns hubs,
 * genres, collections and listings for section 1, logging the genre query of every listing request
 * in genres. The UI test walks the news pane, the library pane with its genre cards, collections
 * and the sagas switch, and checks that the sagas mode lands in the settings file. Two plain tests
 * call drawIdeas and styleCards directly and check their results.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.file.Files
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
import tv.soldefen.plex.model.TagItem

/**
 * Each item's ratingKey is its lowercased title, so "Gamma" opens as "gamma".
 */
private fun films(vararg titles: String, type: String = "movie") =
    titles.joinToString(",", "[", "]") { """{"ratingKey": "${it.lowercase()}", "type": "$type", "title": "$it"}""" }

/**
 * The hub title equals its identifier; the page must still show its own French names for each hub.
 */
private fun hub(id: String, items: String) = """{"hubIdentifier": "$id", "title": "$id", "Metadata": $items}"""

class LibraryPageTest {
    private val genres = mutableListOf<String?>()
    private val pms = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val genre = request.url.queryParameter("genre")
                val body = when (request.url.encodedPath) {
                    "/hubs/sections/1" -> "\"Hub\": [" + hub("movie.inprogress.1", films("Alpha")) + "," +
                        hub("movie.recentlyadded.1", films("Beta")) + "," + hub("movie.recentlyviewed.1", films("Epsilon")) + "]"
                    "/library/sections/1/genre" ->
                        """"Directory": [{"key": "5", "title": "Comédie"}, {"key": "6", "title": "Comedie"}, {"key": "7", "title": "Drame"}]"""
                    "/library/sections/1/collections" -> "\"Metadata\": " + films("Saga X", type = "collection")
                    else -> {
                        // Every path not matched above is a listing, so its genre parameter (null
                        // when absent) is logged.
                        genres += genre
                        "\"Metadata\": " + when {
                            // includeCollections=1 is the sagas mode, whose list holds the
                            // collection "Les Sagas".
                            request.url.queryParameter("includeCollections") == "1" -> films("Alpha", "Les Sagas")
                            // "5,6" is the merged Comédie/Comedie card, answered with Gamma only.
                            genre == "5,6" -> films("Gamma")
                            genre == "7" -> films("Delta")
                            else -> films("Alpha", "Beta", "Gamma", "Delta")
                        }
                    }
                }
                // Every case's body goes into one MediaContainer object.
                return MockResponse(200, body = """{"MediaContainer": {$body}}""")
            }
        }
        start()
    }
    private val client = PlexClient("cid")
    private val server = ServerEndpoint("m1", "Salon", pms.url("/").toString(), "tok")
    private val section = LibrarySection("1", "Films", "movie")

    @AfterTest
    fun stop() = pms.close()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the panes, a style card, sagas and going back`() = runComposeUiTest {
        val file = File(Files.createTempDirectory("lib").toFile(), "settings.json")
        val store = SettingsStore(file)
        val state = LibraryState()
        var opened = ""
        // Tall enough for every row of the news pane to be composed.
        setContent {
            // The unbounded wrap lets the 1600 dp box exceed the test window's height.
            Box(Modifier.wrapContentHeight(Alignment.Top, unbounded = true).height(1600.dp)) {
                LibraryPage(client, server, section, state, store) { opened = it.ratingKey }
            }
        }
        // Local helpers: wait up to 30 s for the text to appear, or for it to disappear.
        fun shown(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        fun gone(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

        shown("Films - Continuer à regarder"); shown("Films - Derniers ajouts")
        shown("Films - Regarder à nouveau"); shown("Epsilon")
        onNodeWithText("Bibliothèque").performClick()
        shown("Delta")
        // "Comédie" and "Comedie" share one card that asks for both genres.
        shown("Comédie"); gone("Comedie")
        // The merged card asks for genre "5,6", so only Gamma is listed and Delta goes.
        onNodeWithText("Comédie").performClick()
        gone("Delta")
        assertTrue("5,6" in genres)
        shown("Gamma"); onNodeWithText("Gamma").performClick()
        assertEquals("gamma", opened)
        onNodeWithText("Collections").performClick()
        shown("Saga X")
        // back() on the shared state returns from Collections to the full listing with Delta.
        runOnIdle { state.back() }
        shown("Delta")
        onNodeWithText("Sagas").performClick()
        shown("Les Sagas"); gone("Delta")
        // A new SettingsStore on the same file proves the sagas mode was written to disk.
        assertTrue(SettingsStore(file).all().sagaMode)
    }

    @Test
    fun `ideas are drawn from the section without repeating, then from the chosen style`() {
        // drawIdeas reports through these state holders: the films drawn, a busy flag, a note and
        // the chosen style card.
        val films = mutableStateOf(emptyList<Metadata>())
        val busy = mutableStateOf(false)
        val note = mutableStateOf("")
        val card = mutableStateOf<StyleCard?>(null)
        fun draw(before: Set<String>): List<String> {
            // runBlocking gives drawIdeas a scope and waits for its draw; before holds keys
            // already shown.
            runBlocking { drawIdeas(this, busy, note, films, card, client, server, section, before) }
            return films.value.map { it.ratingKey }
        }
        val first = draw(emptySet())
        val second = draw(first.toSet())
        // The first draw gives three of the four films and the second the one left, so together
        // they cover all four.
        assertEquals(3, first.size)
        assertEquals(setOf("alpha", "beta", "gamma", "delta"), (first + second).toSet())
        assertEquals(emptyList(), draw((first + second).toSet()))
        // With all four excluded nothing is drawn and the note explains why.
        assertEquals("Aucune autre idée pour ce choix.", note.value)
        // A Drame card limits the listing to genre "7", answered with Delta.
        card.value = StyleCard("Drame", listOf("7"))
        assertEquals(listOf("delta"), draw(emptySet()))
        assertEquals(false, busy.value)
    }

    @Test
    fun `genres whose folded titles match share a style card`() {
        // Titles are compared after folding case, accents and hyphens, so "Comédie"/"comedie" and
        // "Science-Fiction"/"Science fiction" merge; the first title seen is the label, keys keep
        // input order and cards keep order of first appearance.
        val cards = styleCards(listOf(TagItem(key = "5", title = "Comédie"), TagItem(key = "9", title = "Drame"),
            TagItem(key = "6", title = "comedie"), TagItem(key = "7", title = "Science-Fiction"), TagItem(key = "8", title = "Science fiction")))
        assertEquals(listOf(StyleCard("Comédie", listOf("5", "6")), StyleCard("Drame", listOf("9")),
            StyleCard("Science-Fiction", listOf("7", "8"))), cards)
    }
}
