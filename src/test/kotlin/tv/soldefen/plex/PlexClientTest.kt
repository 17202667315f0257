/*
 * Drives PlexClient against a local MockWebServer that plays the media server. It checks both what
 * the client parses from JSON and what it sends: paths, query parameters, methods and Plex
 * headers. Each test gets a fresh instance, so pms and the endpoint built from its URL are new
 * every time. stop() closes pms and clears the properties that redirect plex.tv and Wikipedia
 * calls. Most tests queue answers and then take the recorded requests in the same order; the
 * person test uses a path-based dispatcher instead.
 */
package tv.soldefen.plex

import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint

class PlexClientTest {
    /**
     * "cid-1" is the value the tests expect in the X-Plex-Client-Identifier header.
     */
    private val client = PlexClient("cid-1")
    private val pms = MockWebServer().apply { start() }
    /**
     * The machine id "machine-1" is what reach() must confirm, and "srv-token" is the token
     * expected on server requests.
     */
    private val server = ServerEndpoint("machine-1", "Salon", pms.url("/").toString(), "srv-token")

    /**
     * Runs after each test, so a property set by one test does not redirect calls in the next.
     */
    @AfterTest
    fun stop() {
        pms.close()
        System.clearProperty("soldefen.plextv")
        System.clearProperty("soldefen.wikipedia")
    }

    private fun ok(body: String = "") = MockResponse(200, body = body)

    /** Un serveur qui répond à /identity avec [machine]. */
    private fun identity(machine: String) = MockWebServer().apply {
        // Answers every path with the same body, so an /identity probe of this server always
        // reports [machine].
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                ok("""{"MediaContainer": {"machineIdentifier": "$machine"}}""")
        }
        start()
    }

    @Test
    fun `section items carry the headers and the server token`() {
        // The device name has non-ASCII letters to check that the header value arrives unchanged.
        PlexHeaders.configure("1.3.2", "Windows", "10", "PC", "Soldefen PCÉté")
        // ratingKey is a string in one item and a number in the other, and rating is null, so the
        // parser must accept both forms.
        pms.enqueue(ok("""{"MediaContainer": {"size": 2, "Metadata": [
            {"ratingKey": "10", "title": "Alpha", "type": "movie", "year": 1999, "rating": null},
            {"ratingKey": 11, "title": "Beta", "type": "movie"}]}}"""))
        val items = client.items(server, "1")
        assertEquals(listOf("10" to "Alpha", "11" to "Beta"), items.map { it.ratingKey to it.title })
        assertEquals(1999, items[0].year)
        val r = pms.takeRequest()
        assertEquals("/library/sections/1/all", r.url.encodedPath)
        val h = r.headers
        assertEquals("srv-token", h["X-Plex-Token"])
        assertEquals("cid-1", h["X-Plex-Client-Identifier"])
        assertEquals(listOf("Soldefen", "1.3.2", "Windows", "10", "PC", "application/json"),
            listOf(h["X-Plex-Product"], h["X-Plex-Version"], h["X-Plex-Platform"], h["X-Plex-Platform-Version"], h["X-Plex-Device"], h["Accept"]))
        assertEquals("Soldefen PCÉté", h["X-Plex-Device-Name"])
    }

    @Test
    fun `a film's full metadata brings its media, parts and streams`() {
        // One film carries the nested Media, Part and Stream tree plus Guid and Role lists, with
        // DOVIPresent spelled in capitals.
        pms.enqueue(ok("""{"MediaContainer": {"Metadata": [{"ratingKey": "42", "guid": "plex://movie/abc", "title": "Le Film",
            "duration": 7200000, "Guid": [{"id": "imdb://tt0111161"}], "Role": [{"id": 7, "tag": "Jean Reno", "role": "Léon"}],
            "Media": [{"id": 5, "videoResolution": "1080", "bitrate": 8000, "Part": [{"id": 900, "key": "/library/parts/900/file.mkv",
              "size": 4000000000, "Stream": [{"id": 1, "streamType": 1, "codec": "hevc", "DOVIPresent": true},
                {"id": 2, "streamType": 2, "languageCode": "fra", "selected": true}, {"id": 3, "streamType": 3, "forced": true}]}]}]}]}}"""))
        val m = client.metadata(server, "42", full = true)!!
        val part = m.media.single().part.single()
        // 4 000 000 000 exceeds Int.MAX_VALUE, so the part id and size are read as Long.
        assertEquals(900L to 4_000_000_000L, part.id to part.size)
        assertEquals(listOf(1, 2, 3), part.stream.map { it.streamType })
        assertTrue(part.stream[0].doviPresent && part.stream[1].selected && part.stream[2].forced)
        assertEquals("fra", part.stream[1].languageCode)
        // The role id is a JSON number but is compared as the string "7".
        assertEquals("7" to "Léon", m.role.single().let { it.id to it.role })
        assertEquals("imdb://tt0111161", m.guids.single().id)
        val r = pms.takeRequest()
        assertEquals("/library/metadata/42", r.url.encodedPath)
        // full = true must ask for file checks, markers and chapters, each with the value 1.
        assertEquals(listOf("1", "1", "1"), listOf("checkFiles", "includeMarkers", "includeChapters").map { r.url.queryParameter(it) })
    }

    @Test
    fun `timeline and scrobble reach the server with their parameters`() {
        // One empty 200 for each of the three calls below, consumed in order.
        repeat(3) { pms.enqueue(ok()) }
        client.timeline(server, "42", "playing", time = 61_000, duration = 7_200_000, sessionId = "sess-9")
        client.setWatched(server, "42", true)
        client.setWatched(server, "43", false)
        val t = pms.takeRequest()
        assertEquals("GET /:/timeline", "${t.method} ${t.url.encodedPath}")
        // The key parameter is built from the ratingKey, and time and duration pass through in
        // milliseconds.
        assertEquals(listOf("42", "/library/metadata/42", "playing", "61000", "7200000"),
            listOf("ratingKey", "key", "state", "time", "duration").map { t.url.queryParameter(it) })
        assertEquals("sess-9", t.headers["X-Plex-Session-Identifier"])
        // setWatched(true) becomes a PUT to /:/scrobble and false a PUT to /:/unscrobble, both
        // with the library identifier and the server token.
        for ((path, key) in listOf("/:/scrobble" to "42", "/:/unscrobble" to "43")) {
            val s = pms.takeRequest()
            assertEquals("PUT $path", "${s.method} ${s.url.encodedPath}")
            assertEquals("com.plexapp.plugins.library" to key, s.url.queryParameter("identifier") to s.url.queryParameter("key"))
            assertEquals("srv-token", s.headers["X-Plex-Token"])
        }
    }

    @Test
    fun `servers come from plex tv, local first, and reach confirms the machine`() {
        val local = identity("machine-1")
        // Lists the connections relay first and local last. A second device provides only
        // client,player and must not appear among the servers.
        pms.enqueue(ok("""[{"name": "Salon", "clientIdentifier": "machine-1", "provides": "server", "owned": true,
            "accessToken": "srv-token", "connections": [
              {"uri": "https://relay.example:8443", "local": false, "relay": true},
              {"uri": "https://remote.example:32400", "local": false, "relay": false},
              {"uri": "${local.url("/")}", "local": true, "relay": false}]},
            {"name": "Téléphone", "clientIdentifier": "phone", "provides": "client,player", "connections": []}]"""))
        // Points plex.tv calls at pms, so the resources request is the one taken below.
        System.setProperty("soldefen.plextv", pms.url("/").toString())
        local.use {
            val list = client.servers("account-token")
            val s = list.single()
            // Connections are reordered local, remote, relay, and uri takes the first.
            assertEquals(listOf(local.url("/").toString(), "https://remote.example:32400", "https://relay.example:8443"), s.connections)
            assertEquals(s.connections[0], s.uri)
            assertEquals("srv-token" to true, s.accessToken to s.owned)
            val r = pms.takeRequest()
            assertEquals("/api/v2/resources", r.url.encodedPath)
            assertEquals("1" to "1", r.url.queryParameter("includeHttps") to r.url.queryParameter("includeRelay"))
            assertEquals("account-token", r.headers["X-Plex-Token"])
            // reach probes /identity and returns the endpoint at the address that answered, with
            // its trailing slash trimmed.
            assertEquals(local.url("/").toString().trimEnd('/'), client.reach(s)?.uri)
            assertEquals("/identity", local.takeRequest().url.encodedPath)
        }
    }

    @Test
    fun `reach skips a dead address and another machine, and gives null when none answers`() {
        // Starts and closes a server to get an address where nothing listens.
        val dead = MockWebServer().apply { start() }.let { m -> m.url("/").toString().also { m.close() } }
        val other = identity("someone-else")
        val good = identity("machine-1")
        other.use {
            good.use {
                // uri is the dead address, and the list tries the wrong machine before the right
                // one, so reach must get past both.
                val s = server.copy(uri = dead, connections = listOf(other.url("/").toString(), good.url("/").toString()))
                assertEquals(good.url("/").toString().trimEnd('/'), client.reach(s)?.uri)
                // When only a server with another machine id answers, no connection qualifies and
                // reach gives null.
                assertNull(client.reach(s.copy(connections = listOf(other.url("/").toString()))))
            }
        }
    }

    @Test
    fun `HTTP errors reach the caller, not-found lookups give null, collections fall back`() {
        pms.enqueue(MockResponse(500))
        val e = assertFailsWith<PlexHttpException> { client.setWatched(server, "42", true) }
        assertEquals(500, e.code)
        pms.enqueue(MockResponse(401))
        // A 401 from a delete must also reach the caller as an IOException.
        assertFailsWith<IOException> { client.deleteItem(server, "42") }
        pms.enqueue(MockResponse(404))
        // A 404 on a single metadata lookup gives null instead of throwing.
        assertNull(client.metadata(server, "404"))
        // The first children request gets 404, and the client asks again; the queued second answer
        // supplies the episode.
        pms.enqueue(MockResponse(404))
        pms.enqueue(ok("""{"MediaContainer": {"Metadata": [{"ratingKey": "8", "title": "Épisode IV"}]}}"""))
        assertEquals(listOf("8"), client.children(server, "77").map { it.ratingKey })
        // Skips the four earlier requests (setWatched, delete, metadata and the first children
        // try) to reach the retry.
        repeat(4) { pms.takeRequest() }
        assertEquals("/library/collections/77/children", pms.takeRequest().url.encodedPath)
    }

    @Test
    fun `person takes the Wikipedia summary when the server has none, and the works of film sections`() {
        // A path-based dispatcher replaces queued answers, so the order of person()'s requests
        // does not matter.
        pms.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/library/people/7" -> ok("""{"MediaContainer": {"Directory": [{"summary": ""}]}}""")
                "/api/rest_v1/page/summary/Jean_Reno" -> ok("""{"extract": "Acteur français."}""")
                "/library/sections" -> ok("""{"MediaContainer": {"Directory": [{"key": "1", "type": "movie"}, {"key": "2", "type": "artist"}]}}""")
                "/library/sections/1/all" -> if (request.url.queryParameter("actor") == "7")
                    // Only a query filtered by actor 7 gets the film; any other query on section 1
                    // answers 400.
                    ok("""{"MediaContainer": {"Metadata": [{"ratingKey": "5", "title": "Léon", "year": 1994, "type": "movie", "thumb": "/library/metadata/5/thumb/1"}]}}""")
                else MockResponse(400)
                else -> MockResponse(404)
            }
        }
        // Wikipedia lookups also go to pms. The empty server summary leads to
        // /api/rest_v1/page/summary/Jean_Reno, with the space in the name turned into an
        // underscore.
        System.setProperty("soldefen.wikipedia", pms.url("/").toString())
        // The test expects works only from the movie section; any request to section 2, the artist
        // one, would get 404.
        val info = client.person(server, RoleItem(id = "7", tag = "Jean Reno"), "account-token")
        assertEquals("Acteur français." to true, info.bio to info.fromWikipedia)
        assertTrue(info.worksInLibrary)
        val work = info.works.single()
        assertEquals(listOf("Léon", "1994", "5", "movie"), listOf(work.title, "${work.year}", work.ratingKey, work.type))
        val base = server.uri.trimEnd('/')
        // Each work gets two image URLs in this order: a 300x450 transcode of the URL-encoded
        // thumb path, then the raw thumb path, both carrying the server token.
        assertEquals(
            listOf("$base/photo/:/transcode?width=300&height=450&minSize=1&upscale=1&url=%2Flibrary%2Fmetadata%2F5%2Fthumb%2F1&X-Plex-Token=srv-token",
                "$base/library/metadata/5/thumb/1?X-Plex-Token=srv-token"),
            work.images,
        )
        // An absolute image URL is returned as its only source, and a blank path gives no wide
        // sources.
        assertEquals(listOf("https://img.example/a.jpg"), client.thumbSources(server, "https://img.example/a.jpg"))
        assertEquals(emptyList(), client.wideSources(server, " ", 400, 225))
    }
}
