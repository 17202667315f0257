/*
 * Tests the rating UI against a MockWebServer that keeps votes in the votes map, keyed by voter,
 * for the one community key plex-movie-5d77. POSTs add, replace or remove a vote; GETs return the
 * average and count of the other voters plus the caller's own stars and review, and the reviews
 * list. The votes base URL and the voter account are set before each test and reset after, so
 * every test starts empty with voter 42, named Dominique. Tests drive the line, dialog and popup
 * by clicks and typing, then check the map and the texts shown.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.votes.VotesClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The stars line, its dialog, the reviews popup and RateFlow against a small stateful votes service. */
@OptIn(ExperimentalTestApi::class)
class StarsTest {
    /** A vote as the service keeps it. */
    private data class Vote(val name: String, val stars: Int, val review: String, val posted: Long)

    /** Votes by voter (one title); the average and count are those of the other voters. */
    private val votes = LinkedHashMap<String, Vote>()
    /**
     * Started and stopped around each test by start and stop.
     */
    private val server = MockWebServer()

    /**
     * The same voter number as VoterAccount.set(42, …), so this is the key the app's votes land
     * under.
     */
    private val me = VotesClient.voterHash(42)
    private val film = Metadata(ratingKey = "5", guid = "plex://movie/5d77", title = "Le Samouraï")

    @BeforeEach
    fun start() {
        server.dispatcher = object : Dispatcher() {
            // Requests are answered while holding the votes lock, one at a time.
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(votes) { answer(request) }
        }
        server.start()
        System.setProperty("soldefen.votes", server.url("/").toString())
        VoterAccount.set(42, "Dominique", "jeton")
    }

    @AfterEach
    fun stop() {
        server.close()
        System.clearProperty("soldefen.votes")
        // Clears the account so no voter identity carries into other tests.
        VoterAccount.set(0, "", "")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val json = { body: String -> MockResponse(200, headersOf("Content-Type", "application/json"), body) }
        return when {
            path == "/ratings/plex-movie-5d77" && request.method == "POST" -> {
                val o = Json.parseToJsonElement(request.body!!.utf8()).jsonObject
                val stars = o["stars"]!!.jsonPrimitive.int
                val review = o["review"]!!.jsonPrimitive.content
                // Stars outside 0..5 or a review over 200 characters are refused with 400.
                if (stars !in 0..5 || review.length > 200) return MockResponse(400)
                val voter = o["voter"]!!.jsonPrimitive.content
                // Zero stars with an empty review means withdrawing the vote.
                if (stars == 0 && review.isEmpty()) votes.remove(voter)
                else votes[voter] = Vote(o["name"]!!.jsonPrimitive.content, stars, review, System.currentTimeMillis())
                json("{}")
            }
            path == "/ratings/plex-movie-5d77" -> {
                val voter = request.url.queryParameter("voter")
                val others = votes.filterKeys { it != voter }.values
                val mine = votes[voter]
                // Average and count exclude the caller; one other vote of 2 gives average 2.0 and
                // count 1.
                val average = if (others.isEmpty()) "null" else others.map { it.stars }.average().toString()
                val myReview = mine?.review?.let { Json.encodeToString(it) } ?: "null"
                // mine is 0 and myReview null when the caller has not voted.
                json("""{"average": $average, "count": ${others.size}, "mine": ${mine?.stars ?: 0}, "myReview": $myReview}""")
            }
            // Only votes with a review are listed, newest posted first.
            path == "/reviews/plex-movie-5d77" -> json(
                votes.values.filter { it.review.isNotEmpty() }.sortedByDescending { it.posted }.joinToString(",", "[", "]") {
                    """{"name": ${Json.encodeToString(it.name)}, "stars": ${it.stars}, "text": ${Json.encodeToString(it.review)}, "posted": ${it.posted}}"""
                },
            )
            // The server's answer for a home video: a local guid only, so no community key.
            path == "/library/metadata/9" ->
                json("""{"MediaContainer": {"size": 1, "Metadata": [{"ratingKey": "9", "guid": "local://9", "title": "Vacances"}]}}""")
            else -> MockResponse(404)
        }
    }

    private fun SemanticsNodeInteractionsProvider.shows(text: String) =
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `a vote with a review given in the dialog is read back on the line`() = runComposeUiTest {
        // One other voter, with 2 stars and no review, so the line first shows "  (1)".
        votes["autre"] = Vote("Gaspard", 2, "", 1)
        setContent { PlexiStarsLine(film) }
        waitUntil(timeoutMillis = 30_000) { shows("  (1)") }
        onNodeWithText("Noter").performClick()
        waitUntil(timeoutMillis = 30_000) { shows("Noter ce titre") }
        // The fourth star of the dialog (the line's own stars share one clickable node with « Soldefen »).
        val stars = onAllNodesWithText("☆").filter(!hasText("Soldefen  "))
        stars.assertCountEquals(5)
        // Index 3 is the fourth of the dialog's five stars, a 4-star vote.
        stars[3].performMouseInput { click() }
        onNode(hasSetTextAction()).performTextInput("Glacial et parfait.")
        onNodeWithText("Valider").performClick()

        waitUntil(timeoutMillis = 30_000) { shows("Ma note : 4 ★") }
        // posted is read back from the stored vote because the server stamps it with the current
        // time.
        assertEquals(Vote("Dominique", 4, "Glacial et parfait.", votes.getValue(me).posted), votes[me])
        // Community 2 and own 4: three stars, and the own vote is counted beside the other one.
        assertTrue(shows("  (2)"))
        assertTrue(shows("Note et avis enregistrés."))

        // Changed: the dialog opens on the stored vote, and three stars replace it.
        onNodeWithText("Ma note : 4 ★").performClick()
        waitUntil(timeoutMillis = 30_000) { shows("Mettre à jour votre note") }
        // Index 2 sets three stars; the dialog opened on the stored review, so the text is sent
        // again unchanged.
        onAllNodesWithText("★").filter(!hasText("Soldefen  "))[2].performMouseInput { click() }
        onNodeWithText("Valider").performClick()
        waitUntil(timeoutMillis = 30_000) { shows("Ma note : 3 ★") }
        assertEquals(3, votes[me]?.stars)
        assertEquals("Glacial et parfait.", votes[me]?.review)
    }

    @Test
    fun `the reviews are listed newest first under masked names`() = runComposeUiTest {
        // Jo's vote has no review, so only two reviews are listed: Héloïse (posted 2) before
        // Gaspard (posted 1).
        votes["a"] = Vote("Gaspard", 2, "Trop long.", 1)
        votes["b"] = Vote("Héloïse", 5, "Un chef-d'œuvre.", 2)
        votes["c"] = Vote("Jo", 4, "", 3)
        setContent { PlexiStarsLine(film) }
        waitUntil(timeoutMillis = 30_000) { shows("  (3)") }
        onNode(hasText("Soldefen  ")).performClick()
        waitUntil(timeoutMillis = 30_000) { shows("Un chef-d'œuvre.") }
        assertTrue(shows("Avis Soldefen"))
        val names = onAllNodesWithText("•", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Each name shows its first three letters followed by four dots.
        assertEquals(listOf("Hél••••", "Gas••••"), names)
        assertTrue(!shows("Héloïse") && !shows("Jo"))
        // A click inside leaves it open, Escape closes it.
        onNodeWithText("Trop long.").performMouseInput { click() }
        assertTrue(shows("Avis Soldefen"))
        onNodeWithText("Trop long.").performKeyInput { pressKey(Key.Escape) }
        waitUntil(timeoutMillis = 30_000) { !shows("Avis Soldefen") }
    }

    @Test
    fun `a title without a community key cannot be rated`() = runComposeUiTest {
        val notices = mutableListOf<String>()
        var closed = false
        val pms = ServerEndpoint("pms", "Salon", server.url("/").toString().trimEnd('/'), "t")
        setContent {
            RateFlow(PlexClient("test"), pms, Metadata(ratingKey = "9", title = "Vacances"), rememberCoroutineScope(),
                onNotice = { notices += it }, onClose = { closed = true })
        }
        // RateFlow closes by itself after its notice, without opening the dialog.
        waitUntil(timeoutMillis = 30_000) { closed }
        assertEquals(listOf("Ce titre ne peut pas être noté."), notices)
        assertTrue(!shows("Noter ce titre"))
        // No vote was posted to the service.
        assertTrue(votes.isEmpty())
    }

    @Test
    fun `the review stops at 200 characters and its counter with it`() = runComposeUiTest {
        var sent: Pair<Int, String>? = null
        setContent { RateReviewDialog(current = 2, initial = "", onValidate = { s, t -> sent = s to t }, onCancel = {}) }
        onNode(hasSetTextAction()).performTextInput("a".repeat(150))
        // 150 + 100 = 250 characters are typed; the field keeps the first 200, so 50 of the b's
        // are dropped.
        onNode(hasSetTextAction()).performTextInput("b".repeat(100))
        waitUntil(timeoutMillis = 30_000) { shows("200 / 200 · votre nom n'apparaît que par ses 3 premières lettres") }
        onNodeWithText("Valider").performClick()
        assertEquals(2 to "a".repeat(150) + "b".repeat(50), sent)
    }
}
