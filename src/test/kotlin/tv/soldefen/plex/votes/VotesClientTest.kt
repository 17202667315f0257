/*
 * Checks VotesClient against Votes, an in-memory dispatcher that stores ratings by community key
 * and voter. It accepts POSTs and answers GETs with a rating summary or a review list. The first
 * test submits votes, sees an out-of-range vote refused, then reads back the average and the
 * reviews. The second checks the community key, voter hash and masked name. Both reach the service
 * through the "soldefen.votes" property, which stop() clears after each test.
 */
package tv.soldefen.plex.votes

import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.TagItem

class VotesClientTest {
    private val service = MockWebServer().apply { start() }

    @AfterTest
    fun stop() {
        service.close()
        System.clearProperty("soldefen.votes")
    }

    /** Le service des votes en petit : key → voter → (étoiles, avis, nom, date). */
    private class Votes : Dispatcher() {
        /**
         * Community key to voter to [stars, review, name, posting order], all stored as strings.
         */
        val votes = mutableMapOf<String, MutableMap<String, List<String>>>()
        /**
         * Counts up with each accepted vote, so a later vote gets a larger posted value and sorts
         * first among reviews.
         */
        var clock = 0L

        override fun dispatch(request: RecordedRequest): MockResponse {
            // Paths are /<kind>/<key>: "ratings" takes votes and gives summaries, and any other
            // kind lists reviews. A path with fewer than two segments throws here.
            val (kind, key) = request.url.pathSegments
            val mine = votes[key].orEmpty()
            return when {
                request.method == "POST" && kind == "ratings" -> {
                    val o = Json.parseToJsonElement(request.body!!.utf8()).jsonObject
                    val stars = o["stars"]!!.jsonPrimitive.int
                    val review = o["review"]!!.jsonPrimitive.content
                    // Stars outside 0..5 or a review over 200 characters get 400, which the test
                    // expects submit to report as false.
                    if (stars !in 0..5 || review.length > 200) return MockResponse(400)
                    // A second vote from the same voter replaces the first.
                    votes.getOrPut(key) { mutableMapOf() }[o["voter"]!!.jsonPrimitive.content] =
                        listOf("$stars", review, o["name"]!!.jsonPrimitive.content, "${++clock}")
                    MockResponse(200)
                }
                // An unknown key answers 404 to both kinds of read.
                mine.isEmpty() -> MockResponse(404)
                kind == "ratings" -> {
                    val me = mine[request.url.queryParameter("voter")]
                    // Averages every voter's stars: 4 and 5 give 4.5. mine is 0 and myReview null
                    // when this voter has not voted.
                    val avg = mine.values.map { it[0].toInt() }.average()
                    MockResponse(200, body = """{"average": $avg, "count": ${mine.size}, "mine": ${me?.get(0) ?: 0},
                        "myReview": ${me?.get(1)?.let { "\"$it\"" }}}""")
                }
                else -> MockResponse(200, body = mine.values.filter { it[1].isNotEmpty() }.sortedByDescending { it[3].toLong() }
                    .joinToString(",", "[", "]") { """{"name": "${it[2]}", "stars": ${it[0]}, "text": "${it[1]}", "posted": ${it[3]}}""" })
            }
        }
    }

    @Test
    fun `a vote is submitted, then read back with the community average and the reviews`() {
        service.dispatcher = Votes()
        System.setProperty("soldefen.votes", service.url("/").toString())
        val me = VotesClient.voterHash(1)
        assertTrue(VotesClient.submit("imdb-tt0111161", me, 4, "Superbe", "Bernadette"))
        assertTrue(VotesClient.submit("imdb-tt0111161", VotesClient.voterHash(2), 5, "", "Paul"))
        // Nine stars is refused, so Bernadette's stored vote stays at 4 with "Superbe".
        assertFalse(VotesClient.submit("imdb-tt0111161", me, 9, "", "Bernadette"))
        // Two votes of 4 and 5 give an average of 4.5 and a count of 2, and this voter's own 4 and
        // review.
        assertEquals(CommunityRating(4.5f, 2, 4, "Superbe"), VotesClient.fetch("imdb-tt0111161", me))
        // Paul's empty review is left out, and posted 1 is the clock tick of Bernadette's vote.
        assertEquals(listOf(Review("Bernadette", 4, "Superbe", 1)), VotesClient.reviews("imdb-tt0111161"))
        // For an unknown key, fetch gives null while reviews throws on the 404.
        assertNull(VotesClient.fetch("plex-movie-unknown", me))
        assertFailsWith<IOException> { VotesClient.reviews("plex-movie-unknown") }
    }

    @Test
    fun `community key, voter hash and masked name`() {
        val film = Metadata(
            guid = "plex://movie/5d776b59ad5437001f79c6f8",
            guids = listOf(TagItem(id = "local://12"), TagItem(id = "imdb://tt0111161"), TagItem(id = "tmdb://278")),
        )
        // With no votes service configured, the key is empty even for a film that has ids.
        assertEquals("", VotesClient.communityKey(film), "sans service, rien n'est notable")
        System.setProperty("soldefen.votes", "http://127.0.0.1:9")
        assertEquals("imdb-tt0111161", VotesClient.communityKey(film))
        assertEquals("plex-movie-5d776b59ad5437001f79c6f8", VotesClient.communityKey(film.copy(guids = emptyList())))
        assertEquals("", VotesClient.communityKey(Metadata(guid = "local://12", guids = listOf(TagItem(id = "local://12")))))
        assertEquals("", VotesClient.communityKey(Metadata(guid = "com.plexapp.agents.none://abc")))

        val h = VotesClient.voterHash(42)
        // The hash is 64 lowercase hex characters, the same id always gives the same hash, and
        // different ids give different hashes.
        assertTrue(h.matches(Regex("[0-9a-f]{64}")))
        assertEquals(h, VotesClient.voterHash(42))
        assertNotEquals(h, VotesClient.voterHash(43))
        // Salé : ce n'est pas l'empreinte nue de « 42 », qu'on retrouverait en essayant les ids.
        assertNotEquals("73475cb40a568e8da8a045ced110137e159f890ac4da883b6b17dc651b3a8049", h)

        // The first three letters stay and each remaining one becomes a dot, so ten letters give
        // three plus seven dots; a two-letter name stays as it is.
        assertEquals("Ber•••••••", VotesClient.maskedName("Bernadette"))
        assertEquals("Al", VotesClient.maskedName("Al"))
    }
}
