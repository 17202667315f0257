/*
 * Checks connection and library rules against local MockWebServers: two Plex servers B and C built
 * by identity, and a plex.tv server whose user status and resource list each test changes. The
 * soldefen.plextv property points the code under test at that plex.tv server; init sets it and one
 * test overwrites it. All steps of a test share one SettingsStore in a fresh temporary folder, so
 * a server saved by connect is what quickConnect and refreshServers see later in the same test.
 * The last two tests cover section hiding and ordering, and the card menu entries offered per
 * place.
 */
package tv.soldefen.desktop.ui

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.MediaPart
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

class AppRulesTest {
    /**
     * Each server answers /identity with its id and any other path with one movie section titled
     * "Films <id>", which tells the tests which server was reached.
     */
    private fun identity(id: String) = peer { call ->
        if (call == "GET /identity") 200 to container(""""machineIdentifier": "$id"""")
        else 200 to container(""""Directory": [{"key": "1", "title": "Films $id", "type": "movie"}]""")
    }
    private val b = identity("B")
    private val c = identity("C")
    /**
     * Status for /api/v2/user; the connect failures test turns it to 401.
     */
    private var user = 200
    /**
     * Body of every other plex.tv path, starting as an empty array: no server at all.
     */
    private var resources = "[]"
    private val plexTv = peer { call ->
        if (call == "GET /api/v2/user") user to """{"id": 3, "username": "lea"}""" else 200 to resources
    }
    private val store = SettingsStore(File(Files.createTempDirectory("rules").toFile(), "settings.json"))
    private val client = PlexClient("cid")

    init {
        // A JVM-wide property, so it stays in effect for any test run after this class.
        System.setProperty("soldefen.plextv", plexTv.url("/").toString())
    }

    @AfterTest
    fun stop() = listOf(b, c, plexTv).forEach { it.close() }

    /**
     * A server resource with a single local, non-relay connection and the token "t<id>".
     */
    private fun resource(id: String, uri: String) =
        """{"name": "$id", "clientIdentifier": "$id", "provides": "server", "accessToken": "t$id",
            "connections": [{"uri": "$uri", "local": true, "relay": false}]}"""

    private fun uri(peer: mockwebserver3.MockWebServer) = peer.url("/").toString().trimEnd('/')

    /**
     * Runs the suspending connect on the test thread.
     */
    private fun connected(wanted: String?) = runBlocking { connect(client, store, "tok", wanted) }

    @Test
    fun `the wanted server comes first, else the first that answers, and the choice is kept`() {
        // A ne répond pas (port fermé) ; plex.tv les donne dans l'ordre A, B, C.
        resources = listOf(resource("A", "http://127.0.0.1:1"), resource("B", uri(b)), resource("C", uri(c))).joinToString(",", "[", "]")
        val wantedC = connected("C")
        assertEquals("C", wantedC.server.clientIdentifier)
        assertEquals(listOf("Films C"), wantedC.sections.map { it.title })
        // The wanted server leads the list; the others follow in plex.tv order.
        assertEquals(listOf("C", "A", "B"), wantedC.servers.map { it.clientIdentifier })

        // A is wanted but nothing listens on port 1, so the first server that answers in order, B,
        // is chosen and saved.
        val fallback = connected("A")
        assertEquals("B", fallback.server.clientIdentifier)
        assertEquals("B", store.serverId())
        // Au démarrage suivant : le dernier serveur sans plex.tv, sauf si un autre est voulu.
        assertEquals("B", quickConnect(client, store, "B")?.server?.clientIdentifier)
        // Expected null because C is wanted while the saved server is B.
        assertNull(quickConnect(client, store, "C"))
        // Rafraîchie en fond : le serveur courant en tête, les autres sondés de nouveau.
        val refreshed = runBlocking { refreshServers(client, store, "tok", fallback.server) }
        // The current server B comes first; A and C are probed again, and C keeps its real
        // address.
        assertEquals(listOf("B", "A", "C"), refreshed.map { it.clientIdentifier })
        assertEquals(uri(c), refreshed[2].uri)
    }

    @Test
    fun `connect failures come back as friendly messages`() {
        // Returns the Friendly error connect threw, so its message and signIn flag can be checked.
        fun failure(wanted: String? = null, token: String? = "tok") =
            assertFailsWith<Friendly> { runBlocking { connect(client, store, token, wanted) } }

        assertTrue(failure().message!!.startsWith("Aucun serveur Plex n'est associé"))
        resources = "[" + resource("A", "http://127.0.0.1:1") + "]"
        assertTrue(failure().message!!.startsWith("Aucun serveur Plex ne répond (A)"))
        // A 401 from the user endpoint, like a missing token, is expected to ask for a new
        // sign-in.
        user = 401
        assertTrue(failure().signIn)
        assertTrue(failure(token = null).signIn)
        // Nothing listens on port 1 on loopback, so plex.tv itself is unreachable; that failure is
        // expected not to ask for sign-in.
        System.setProperty("soldefen.plextv", "http://127.0.0.1:1")
        val down = failure()
        assertTrue(down.message!!.startsWith("plex.tv ne répond pas") && !down.signIn)
    }

    @Test
    fun `hidden libraries are left out and the order is kept`() {
        val sections = (1..4).map { LibrarySection("$it", "S$it") }
        fun shown() = shownSections(store, "m", sections).map { it.key }
        hideSection(store, "m", "2")
        assertEquals(listOf("1", "3", "4"), shown())
        // Worked through: the full order is 1,2,3,4 with 2 hidden; moving 3 up swaps it with the
        // visible 1 while 2 keeps its index, giving 3,2,1,4, shown as 3,1,4.
        moveSection(store, "m", sections, "3", -1)
        assertEquals(listOf("3", "1", "4"), shown())
        // La masquée garde sa place dans l'ordre complet ; le premier ne monte pas plus haut.
        moveSection(store, "m", sections, "3", -1)
        // From 3,2,1,4 moving 4 up swaps it with the visible 1, giving 3,2,4,1, shown as 3,4,1.
        moveSection(store, "m", sections, "4", -1)
        assertEquals(listOf("3", "4", "1"), shown())
        assertEquals(listOf("3", "2", "4", "1"), store.libraryOrder("m"))
        // Une bibliothèque absente de l'ordre enregistré vient après les autres.
        assertEquals(listOf("3", "4", "1", "5"), shownSections(store, "m", sections + LibrarySection("5")).map { it.key })
    }

    @Test
    fun `the card menu offers its entries per place`() {
        // The five callbacks do nothing; this test reads only entry labels.
        val menu = ShellCardMenu(client, ServerEndpoint("m"), CoroutineScope(Dispatchers.Unconfined), {}, {}, {}, {}, {})
        fun labels(item: Metadata, place: Place) = menu.entries(item, place).map { it.label }
        val started = Metadata(ratingKey = "1", type = "movie", viewOffset = 5_000)
        val seen = Metadata(ratingKey = "2", type = "episode", viewCount = 1)
        val part = MediaPart(key = "/p")
        val twoVersions = Metadata(ratingKey = "3", type = "movie", media = listOf(MediaInfo(videoResolution = "1080", part = listOf(part)), MediaInfo(videoResolution = "4k", part = listOf(part))))

        // No voter account: no rating entry is expected; the account set further down adds
        // "Noter…", and the last line clears it again because VoterAccount is shared by other
        // tests.
        VoterAccount.set(0, "", "")
        assertEquals(listOf("Reprendre / Depuis le début", "Marquer vu", "Retirer de Continuer à regarder", "Télécharger", "Supprimer"), labels(started, Place.CONTINUE))
        assertEquals(listOf("Marquer non vu", "Retirer de Regarder à nouveau", "Télécharger", "Supprimer"), labels(seen, Place.AGAIN))
        assertEquals(listOf("Marquer non vu", "Télécharger", "Supprimer"), labels(seen, Place.EPISODES))
        // With two versions, one download entry per version is expected, labelled from its
        // resolution.
        assertEquals(listOf("Marquer vu", "Télécharger · 1080p", "Télécharger · 4K", "Supprimer"), labels(twoVersions, Place.OTHER))
        assertEquals(listOf("Marquer vu", "Supprimer"), labels(Metadata(ratingKey = "4", type = "collection"), Place.OTHER))
        VoterAccount.set(3, "lea", "tok")
        assertTrue("Noter…" in labels(Metadata(ratingKey = "5", type = "show", leafCount = 2), Place.OTHER))
        // Une retouche du menu change le libellé : marqué vu dans la session.
        menu.edits.setWatched("1", true)
        assertEquals("Marquer non vu", labels(started, Place.OTHER).first())
        VoterAccount.set(0, "", "")
    }
}
