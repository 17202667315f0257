/*
 * Tests the film, episode and show pages and the actor profile by composing MovieDetail or
 * ShowDetail against a MockWebServer that replays canned Plex JSON looked up by request path.
 * Every request is logged in calls, so a test can check a side effect such as a scrobble. Each
 * test sets content, waits for text to appear with shown, clicks, then asserts on what the
 * callbacks captured (plays, shows, clips, asked). The actor test points the Wikipédia base at the
 * same server through a system property, which stop clears after closing the server.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import tv.soldefen.desktop.player.Choices
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.MediaPart
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Deux pistes audio et deux sous-titres (fr forcés, en) numérotés à partir de [id]. */
private fun version(id: Int, height: Int) = """{"id": $id, "videoResolution": "$height", "videoCodec": "h264", "height": $height,
    "Part": [{"id": $id, "key": "/library/parts/$id/f.mkv", "Stream": [
      {"id": ${id}01, "streamType": 2, "index": 1, "languageTag": "fr", "displayTitle": "Français"},
      {"id": ${id}02, "streamType": 2, "index": 2, "languageTag": "en", "displayTitle": "English"},
      {"id": ${id}03, "streamType": 3, "index": 3, "languageTag": "fr", "forced": true, "displayTitle": "Français (forcés)"},
      {"id": ${id}04, "streamType": 3, "index": 4, "languageTag": "en", "displayTitle": "English (SDH)"}]}]}"""

/**
 * Wraps the given entries in a MediaContainer whose size is their count; with no argument it
 * yields size 0 and an empty Metadata array, which the dispatcher returns for any path not in
 * answers.
 */
private fun items(vararg json: String) = """{"MediaContainer": {"size": ${json.size}, "Metadata": [${json.joinToString(",")}]}}"""

/** Un épisode [rk] de la saison [season] de la série [show]. */
private fun ep(rk: String, title: String, season: String, show: String, offset: Int = 0, n: Int = 1) =
    """{"ratingKey": "$rk", "type": "episode", "title": "$title", "index": 1, "parentIndex": $n, "parentRatingKey": "$season",
        "grandparentRatingKey": "$show", "grandparentTitle": "Série $show", "viewOffset": $offset, "duration": 3000000}"""

/**
 * Index 0 marks the specials season; the season-choice test relies on it being listed first yet
 * not opened.
 */
private fun season(rk: String, title: String, index: Int) =
    """{"ratingKey": "$rk", "type": "season", "title": "$title", "index": $index, "leafCount": 1}"""

/** Films, séries et personne d'un petit serveur Plex ; les requêtes reçues sont notées dans [calls]. */
private val answers = mapOf(
    "/library/metadata/10" to items(
        """{"ratingKey": "10", "type": "movie", "title": "Le Cercle rouge", "year": 1970, "duration": 8400000, "contentRating": "12",
            "viewOffset": 600000, "Genre": [{"tag": "Policier"}], "Director": [{"tag": "Jean-Pierre Melville"}],
            "Role": [{"id": "7", "tag": "Alain Delon", "role": "Corey"}]}""",
    ),
    "/library/metadata/12" to items("""{"ratingKey": "12", "type": "movie", "title": "Deux versions", "Media": [${version(1, 1080)}, ${version(2, 720)}]}"""),
    "/library/metadata/14" to items("""{"ratingKey": "14", "type": "movie", "title": "Ailleurs"}"""),
    "/library/metadata/14/extras" to items("""{"ratingKey": "15", "type": "clip", "extraType": 1, "title": "Bande-annonce",
        "Media": [{"id": 15, "Part": [{"id": 15, "key": "http://127.0.0.1:9/bande-annonce.mp4"}]}]}"""),
    "/library/metadata/31" to items(ep("31", "Pilote", "21", "20", offset = 20000)),
    "/library/metadata/20" to items("""{"ratingKey": "20", "type": "show", "title": "Les Brigades", "year": 1974}"""),
    "/library/metadata/20/children" to items(season("29", "Spéciaux", 0), season("21", "Saison 1", 1), season("22", "Saison 2", 2)),
    "/library/metadata/21/children" to items(ep("31", "Pilote", "21", "20")),
    "/library/metadata/22/children" to items(ep("32", "Retour", "22", "20")),
    "/library/metadata/29/children" to items(ep("39", "Making-of", "29", "20")),
    "/library/metadata/40" to items("""{"ratingKey": "40", "type": "show", "title": "Vidocq"}"""),
    "/library/metadata/40/children" to items(season("41", "Saison 1", 1), season("42", "Saison 2", 2)),
    "/library/metadata/40/onDeck" to items(ep("52", "Second", "42", "40", offset = 60000, n = 2)),
    "/library/metadata/41/children" to items(ep("51", "Premier", "41", "40")),
    "/library/metadata/42/children" to items(ep("52", "Second", "42", "40", offset = 60000)),
    "/library/sections" to """{"MediaContainer": {"Directory": [{"key": "1", "type": "movie", "title": "Films"}]}}""",
    "/library/sections/1/all" to items("""{"ratingKey": "13", "type": "movie", "title": "Le Samouraï", "year": 1967}"""),
    "/api/rest_v1/page/summary/Alain_Delon" to """{"extract": "Acteur français, né à Sceaux."}""",
)

/**
 * Waits up to 30 s until a node with the text exists (yes = true) or is absent (yes = false),
 * matching a substring when part is set; waitUntil fails the test if the wait runs out.
 */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.shown(text: String, yes: Boolean = true, part: Boolean = false) =
    waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty() == yes }

/** The film/episode page, the show page and the actor profile against a Plex stand-in. */
@OptIn(ExperimentalTestApi::class)
class DetailTest {
    /**
     * Written from MockWebServer's threads and read by the test thread inside waitUntil, hence a
     * copy-on-write list.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val pms = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The target keeps the query string, so the scrobble check can match both "PUT
                // /:/scrobble?" and "key=32".
                calls += "${request.method} ${request.target}"
                val path = request.url.encodedPath
                // People have no server page here: the bio comes from Wikipédia.
                return when {
                    // A 404 here makes the profile fall back on the Wikipédia summary served under
                    // /api/rest_v1.
                    path.startsWith("/library/people/") -> MockResponse(404)
                    // Action endpoints under "/:/", such as the scrobble, get an empty 200.
                    path.startsWith("/:/") -> MockResponse(200)
                    else -> MockResponse(200, body = answers[path] ?: items())
                }
            }
        }
        // Started inside apply, so pms.url is already valid when server is built below.
        start()
    }
    private val client = PlexClient("cid")
    /**
     * The token "tok" is what the trailer test expects a clip on the server's own paths to carry.
     */
    private val server = ServerEndpoint("m1", "Salon", pms.url("/").toString(), "tok")
    /**
     * Each onPlay call adds its fromStart flag and the chosen tracks, in call order.
     */
    private val plays = mutableListOf<Pair<Boolean, Choices>>()

    @AfterTest
    fun stop() {
        pms.close()
        // The actor test sets this property; clearing it keeps later tests off a closed server.
        System.clearProperty("soldefen.wikipedia")
    }

    /**
     * Composes MovieDetail for ratingKey, sending plays to plays and "open show" requests to the
     * given list; clips are ignored.
     */
    private fun ComposeUiTest.movie(ratingKey: String, shows: MutableList<Pair<String, String?>> = mutableListOf()) = setContent {
        MovieDetail(
            client, server, ratingKey, 0,
            onPlay = { _, fromStart, choices -> plays += fromStart to choices },
            onOpenShow = { show, season -> shows += show to season },
            onPlayClip = {},
        )
    }

    @Test
    fun `a film page shows its facts and plays from where it was left or from the start`() = runComposeUiTest {
        movie("10")
        shown("Le Cercle rouge")
        // Duration 8 400 000 ms gives 2:20:00; year, duration and content rating are joined with "
        // · ".
        shown("1970 · 2:20:00 · 12"); shown("Policier"); shown("Réalisation : Jean-Pierre Melville")
        // viewOffset 600 000 ms shows as 10:00; resuming sends fromStart = false and Recommencer
        // sends true, hence [false, true].
        onNodeWithText("▶  Reprendre à 10:00").performClick()
        onNodeWithText("Recommencer").performClick()
        assertEquals(listOf(false, true), plays.map { it.first })
    }

    @Test
    fun `a trailer on another host is played without the server's token`() = runComposeUiTest {
        val clips = mutableListOf<PlayRequest>()
        // Positional callbacks: onPlay, onOpenShow, then onPlayClip, which collects the clip
        // request.
        setContent { MovieDetail(client, server, "14", 0, { _, _, _ -> }, { _, _ -> }, { clips += it }) }
        shown("Bande-annonce")
        onNodeWithText("Bande-annonce").performClick()
        waitUntil(timeoutMillis = 30_000) { clips.isNotEmpty() }
        // The extra's part key is an absolute URL on another host, so the request carries an empty
        // token instead of "tok".
        assertEquals("http://127.0.0.1:9/bande-annonce.mp4" to "", clips.single().url to clips.single().token)
        val own = Metadata(media = listOf(MediaInfo(part = listOf(MediaPart(key = "/library/parts/15/t.mp4")))))
        // A trailer whose part key is a server path keeps the server's token.
        assertEquals("tok", trailerClip(server, Metadata(title = "Ailleurs"), own)?.token)
    }

    @Test
    fun `under 30 s an episode offers no resume, and Voir la série opens its show on its season`() = runComposeUiTest {
        val shows = mutableListOf<Pair<String, String?>>()
        movie("31", shows)
        shown("Série 20")
        // viewOffset 20 000 ms is 20 s, under 30 s, so no label even containing "Reprendre" is
        // shown.
        shown("Reprendre", yes = false, part = true)
        onNodeWithText("▶  Lecture").performClick()
        onNodeWithText("Voir la série").performClick()
        // With no resume offered, Lecture plays from the start.
        assertEquals(true, plays.single().first)
        // The episode's grandparentRatingKey "20" and parentRatingKey "21" are what onOpenShow
        // receives.
        assertEquals(listOf<Pair<String, String?>>("20" to "21"), shows)
    }

    @Test
    fun `audio and subtitle choices are carried to another version`() = runComposeUiTest {
        movie("12")
        shown("Audio : Français")
        onNodeWithText("Audio : Français").performClick()
        onNodeWithText("English").performClick()
        // Stream ids are the version id followed by 01 to 04, so the first version's forced French
        // subtitle, 103, is the default.
        onNodeWithText("Sous-titres : Français (forcés)").performClick()
        onNodeWithText("English (SDH)").performClick()
        onNodeWithText("Version : 1080p · H264").performClick()
        onNodeWithText("720p · H264").performClick()
        // After the switch to 720p the audio label is still English, so the choice follows the
        // language, not the stream id.
        shown("Audio : English")
        onNodeWithText("▶  Lecture").performClick()
        // The 720p version is media 1; its English tracks are 202 and 204.
        assertEquals(true to Choices(1, 0, 202, 204), plays.single())
    }

    @Test
    fun `a show page switches season and marks an episode watched on the server`() = runComposeUiTest {
        // Show "20" with no season asked; the six trailing arguments are an offset and callbacks
        // left empty.
        setContent { ShowDetail(client, server, "20", null, 0, {}, { _, _ -> }, {}, {}, {}) }
        shown("1. Pilote")
        // Loads /library/metadata/22/children, whose only episode is Retour.
        onNodeWithText("Saison 2").performClick()
        shown("1. Retour"); shown("1. Pilote", yes = false)
        // Marking Retour watched sends a PUT to /:/scrobble with key=32, answered by the "/:/"
        // branch.
        onNodeWithText("Vu").performClick()
        waitUntil(timeoutMillis = 30_000) { calls.any { it.startsWith("PUT /:/scrobble?") && "key=32" in it } }
    }

    @Test
    fun `the season opened is the one asked for, else the on-deck episode's, else the first numbered one`() = runComposeUiTest {
        // The pair is show key and season asked; key(page) rebuilds ShowDetail on each change so
        // no state carries over.
        var page by mutableStateOf("20" to null as String?)
        val asked = mutableListOf<Pair<String, Boolean?>>()
        setContent {
            key(page) { ShowDetail(client, server, page.first, page.second, 0, {}, { m, f -> asked += m.ratingKey to f }, {}, {}, {}) }
        }
        // Spéciaux (index 0) comes first in the list but is not chosen.
        shown("1. Pilote")
        // Season "22" is asked explicitly, so it wins over the first numbered season.
        runOnIdle { page = "20" to "22" }
        shown("1. Retour")
        // Show 40 with no season: its on-deck episode 52 lies in season 42, so Saison 2 opens on
        // Second.
        runOnIdle { page = "40" to null }
        shown("1. Second")
        // Lecture plays the on-deck episode and lets App ask whether to resume.
        onNodeWithText("▶  Reprendre S2 E1").performClick()
        // The episode's parentIndex 2 and index 1 make "S2 E1"; the null fromStart leaves the
        // resume question to the caller.
        assertEquals(listOf<Pair<String, Boolean?>>("52" to null), asked)
    }

    @Test
    fun `an actor's profile shows the bio and the works, and a work in the library opens its page`() = runComposeUiTest {
        // Wikipédia base without a trailing slash, so the summary path appended to it is
        // /api/rest_v1/page/summary/Alain_Delon.
        System.setProperty("soldefen.wikipedia", pms.url("/").toString().trimEnd('/'))
        val opened = mutableListOf<Metadata>()
        // Records each item the profile opens; provided through LocalCardMenu so clicks on profile
        // cards reach it.
        val menu = object : CardMenu {
            override val edits = CardEdits()
            override fun entries(item: Metadata, place: Place) = emptyList<MenuEntry>()
            override fun open(item: Metadata, place: Place) { opened += item }
            override fun rememberReturn(item: Metadata, place: Place) {}
        }
        setContent {
            CompositionLocalProvider(LocalCardMenu provides menu) {
                MovieDetail(client, server, "10", 0, { _, _, _ -> }, { _, _ -> }, {})
            }
        }
        // The role name of the Role entry is what is shown and clicked to open the profile.
        shown("Corey")
        onNodeWithText("Corey").performClick()
        shown("Acteur français, né à Sceaux."); shown("Source : Wikipédia")
        // The library works come from the one section's listing, /library/sections/1/all, holding
        // Le Samouraï of 1967.
        shown("Dans vos bibliothèques"); shown("1967")
        onNodeWithText("Le Samouraï").performClick()
        // Opening a work leaves the profile, so its source line goes away.
        shown("Source : Wikipédia", yes = false)
        assertEquals(listOf(Triple("13", "movie", "Le Samouraï")), opened.map { Triple(it.ratingKey, it.type, it.title) })
    }
}
