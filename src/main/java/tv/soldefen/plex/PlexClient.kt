package tv.soldefen.plex

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import tv.soldefen.plex.model.HubEntry
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.model.TagItem

/**
 * Client Plex bloquant (okhttp + JSON) : appels au serveur (jeton du serveur en X-Plex-Token)
 * et à plex.tv (jeton du compte). Chaque requête porte les en-têtes de [PlexHeaders] et
 * l'identifiant d'appareil [clientId]. Une réponse non 2xx lève une IOException ; une recherche
 * sans résultat renvoie null quand le type le permet. Sûr entre fils.
 *
 * plex.tv : propriété système `soldefen.plextv` (défaut https://plex.tv) ;
 * Wikipédia : `soldefen.wikipedia` (défaut https://fr.wikipedia.org).
 */
class PlexClient(private val clientId: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Sondes de [reach] : une adresse muette ne retient pas la connexion plus de ~3 s. */
    private val probe = http.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    // ---------- plex.tv ----------

    /** GET {plextv}/api/v2/user (X-Plex-Token = [token]). */
    fun account(token: String): PlexAccount {
        val url = "${plexTv()}/api/v2/user".toHttpUrl()
        val user = plexJson.decodeFromString<PlexTvUser>(http.fetch(plexRequest(url, clientId, token).build()))
        return PlexAccount(user.id, user.username.ifBlank { user.title }, user.email, user.thumb)
    }

    /**
     * GET {plextv}/api/v2/resources?includeHttps=1&includeRelay=1 : les ressources qui fournissent
     * « server », avec leur jeton d'accès et leurs connexions (locales d'abord, relais en dernier).
     */
    fun servers(token: String): List<ServerEndpoint> {
        val url = "${plexTv()}/api/v2/resources?includeHttps=1&includeRelay=1".toHttpUrl()
        val resources = plexJson.decodeFromString<List<PlexTvResource>>(http.fetch(plexRequest(url, clientId, token).build()))
        return resources
            .filter { r -> r.provides.split(',').any { it.trim() == "server" } }
            .map { r ->
                // Locales d'abord, relais en dernier (tri stable : l'ordre de plex.tv reste entre égaux).
                val uris = r.connections
                    .sortedBy { c -> if (c.relay) 2 else if (c.local) 0 else 1 }
                    .map { it.uri }
                    .filter { it.isNotBlank() }
                    .distinct()
                ServerEndpoint(r.clientIdentifier, r.name, uris.firstOrNull().orEmpty(), r.accessToken, uris, r.owned)
            }
    }

    // ---------- Serveur ----------

    /**
     * Essaie [ServerEndpoint.uri] puis chaque connexion (délai court) : GET {c}/identity, dont
     * `MediaContainer.machineIdentifier` doit valoir clientIdentifier. Renvoie la copie avec
     * l'adresse qui répond, ou null.
     */
    fun reach(server: ServerEndpoint): ServerEndpoint? {
        val candidates = (listOf(server.uri) + server.connections)
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
        for (candidate in candidates) {
            val id = runCatching {
                val req = plexRequest("$candidate/identity".toHttpUrl(), clientId, server.accessToken).build()
                container(probe.fetch(req)).machineIdentifier
            }.getOrNull()
            if (id == server.clientIdentifier) return server.copy(uri = candidate)
        }
        return null
    }

    /** GET /library/sections → Directory[]. */
    fun sections(server: ServerEndpoint): List<LibrarySection> =
        container(get(server, "/library/sections")).directory.map { plexJson.decodeFromJsonElement(LibrarySection.serializer(), it) }

    /** GET /library/sections/{key}/all. */
    fun items(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        list(server, "/library/sections/$sectionKey/all")

    /** GET /library/sections/{key}/all?includeCollections=1 (sagas en type « collection »). */
    fun itemsWithCollections(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        list(server, "/library/sections/$sectionKey/all", "includeCollections" to "1")

    /** GET /library/sections/{key}/all?genre={k1},{k2} (virgule = ou). */
    fun itemsByGenre(server: ServerEndpoint, sectionKey: String, genreKeys: List<String>): List<Metadata> =
        list(server, "/library/sections/$sectionKey/all", "genre" to genreKeys.joinToString(","))

    /** GET /library/sections/{key}/genre → Directory[] (key = id du genre, title). */
    fun genres(server: ServerEndpoint, sectionKey: String): List<TagItem> =
        container(get(server, "/library/sections/$sectionKey/genre")).directory.map { plexJson.decodeFromJsonElement(TagItem.serializer(), it) }

    /** GET /library/sections/{key}/collections. */
    fun collections(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        list(server, "/library/sections/$sectionKey/collections")

    /** GET /hubs/sections/{key} → Hub[]. */
    fun sectionHubs(server: ServerEndpoint, sectionKey: String): List<HubEntry> =
        container(get(server, "/hubs/sections/$sectionKey")).hub

    /** GET /library/sections/{key}/onDeck. */
    fun onDeck(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        list(server, "/library/sections/$sectionKey/onDeck")

    /** GET /library/sections/{key}/recentlyAdded (X-Plex-Container-Start=0, Size=[limit]). */
    fun recentlyAdded(server: ServerEndpoint, sectionKey: String, limit: Int): List<Metadata> =
        list(server, "/library/sections/$sectionKey/recentlyAdded", "X-Plex-Container-Start" to "0", "X-Plex-Container-Size" to "$limit")

    /**
     * GET /library/metadata/{rk} (avec [full] : checkFiles=1&includeMarkers=1&includeChapters=1).
     * Null si absent (404 ou liste vide).
     */
    fun metadata(server: ServerEndpoint, ratingKey: String, full: Boolean = false): Metadata? {
        val query = if (full) arrayOf("checkFiles" to "1", "includeMarkers" to "1", "includeChapters" to "1") else emptyArray()
        return nullOn404 { list(server, "/library/metadata/$ratingKey", *query) }?.firstOrNull()
    }

    /** GET /library/metadata/{rk}/children ; une collection répond sur /library/collections/{rk}/children. */
    fun children(server: ServerEndpoint, ratingKey: String): List<Metadata> =
        nullOn404 { list(server, "/library/metadata/$ratingKey/children") }
            ?: list(server, "/library/collections/$ratingKey/children")

    /** GET /library/metadata/{showKey}/allLeaves (ordre de diffusion). */
    fun allEpisodes(server: ServerEndpoint, showKey: String): List<Metadata> =
        list(server, "/library/metadata/$showKey/allLeaves")

    /** GET /library/metadata/{rk}/extras. */
    fun extras(server: ServerEndpoint, ratingKey: String): List<Metadata> =
        list(server, "/library/metadata/$ratingKey/extras")

    /** GET /library/metadata/{showKey}/onDeck → le prochain épisode, ou null. */
    fun showOnDeck(server: ServerEndpoint, showKey: String): Metadata? =
        nullOn404 { list(server, "/library/metadata/$showKey/onDeck") }?.firstOrNull()

    /** PUT /:/scrobble ou /:/unscrobble ?identifier=com.plexapp.plugins.library&key={rk}. */
    fun setWatched(server: ServerEndpoint, ratingKey: String, watched: Boolean) {
        val path = if (watched) "/:/scrobble" else "/:/unscrobble"
        send(server, "PUT", path, "identifier" to "com.plexapp.plugins.library", "key" to ratingKey)
    }

    /**
     * GET /:/timeline?ratingKey={rk}&key=/library/metadata/{rk}&state=..&time=..&duration=..
     * avec l'en-tête X-Plex-Session-Identifier.
     */
    fun timeline(server: ServerEndpoint, ratingKey: String, state: String, time: Long, duration: Long, sessionId: String) {
        val url = url(
            server, "/:/timeline",
            "ratingKey" to ratingKey, "key" to "/library/metadata/$ratingKey",
            "state" to state, "time" to "$time", "duration" to "$duration",
        )
        val req = plexRequest(url, clientId, server.accessToken).header("X-Plex-Session-Identifier", sessionId).build()
        http.fetch(req)
    }

    /** GET /video/:/transcode/universal/stop?session={sessionId}. */
    fun stopTranscode(server: ServerEndpoint, sessionId: String) {
        get(server, "/video/:/transcode/universal/stop", "session" to sessionId)
    }

    /** PUT /library/parts/{partId}?audioStreamID={id}&allParts=1. */
    fun setAudioStream(server: ServerEndpoint, partId: Long, streamId: Int) {
        send(server, "PUT", "/library/parts/$partId", "audioStreamID" to "$streamId", "allParts" to "1")
    }

    /** PUT /library/parts/{partId}?subtitleStreamID={id}&allParts=1 (0 = aucun). */
    fun setSubtitleStream(server: ServerEndpoint, partId: Long, streamId: Int) {
        send(server, "PUT", "/library/parts/$partId", "subtitleStreamID" to "$streamId", "allParts" to "1")
    }

    /** DELETE /library/metadata/{rk}. */
    fun deleteItem(server: ServerEndpoint, ratingKey: String) {
        send(server, "DELETE", "/library/metadata/$ratingKey")
    }

    /** PUT /actions/removeFromContinueWatching?ratingKey={rk}. */
    fun removeFromContinueWatching(server: ServerEndpoint, ratingKey: String) {
        send(server, "PUT", "/actions/removeFromContinueWatching", "ratingKey" to ratingKey)
    }

    /**
     * POST /playQueues?type=video&uri=server://{clientIdentifier}/com.plexapp.plugins.library/library/metadata/{rk}
     * &extrasPrefixCount={trailers} → Metadata[] (les prérolls précèdent le film).
     */
    fun cinemaQueue(server: ServerEndpoint, ratingKey: String, trailers: Int): List<Metadata> {
        val uri = "server://${server.clientIdentifier}/com.plexapp.plugins.library/library/metadata/$ratingKey"
        val body = send(server, "POST", "/playQueues", "type" to "video", "uri" to uri, "extrasPrefixCount" to "$trailers")
        return container(body).metadata
    }

    /**
     * Fiche d'une personne : GET /library/people/{id} (bio = summary), à défaut le résumé
     * Wikipédia {wiki}/api/rest_v1/page/summary/{nom} (fromWikipedia) ; œuvres : chaque section
     * film/série GET /library/sections/{key}/all?actor={id}. Une étape qui échoue est sautée.
     * [accountToken] n'y sert pas : tout vient du serveur et de Wikipédia.
     */
    fun person(server: ServerEndpoint, role: RoleItem, accountToken: String): PersonInfo {
        // Sans id, « actor= » vide rendrait toute la bibliothèque : ni fiche ni œuvres du serveur.
        val id = role.id.trim()
        val bio = if (id.isBlank()) "" else runCatching {
            val c = container(get(server, "/library/people/$id"))
            (c.directory.map { plexJson.decodeFromJsonElement(PersonEntry.serializer(), it).summary } + c.metadata.map { it.summary })
                .firstOrNull { it.isNotBlank() }.orEmpty()
        }.getOrDefault("")
        val wiki = if (bio.isNotBlank() || role.tag.isBlank()) "" else runCatching { wikipediaExtract(role.tag) }.getOrDefault("")
        val works = if (id.isBlank()) emptyList() else runCatching { sections(server) }.getOrDefault(emptyList())
            .filter { it.type == "movie" || it.type == "show" }
            .flatMap { s -> runCatching { list(server, "/library/sections/${s.key}/all", "actor" to id) }.getOrDefault(emptyList()) }
            .map { PersonWork(it.title, it.year, thumbSources(server, it.thumb), it.ratingKey, it.type) }
        return PersonInfo(
            bio = bio.ifBlank { wiki },
            fromWikipedia = bio.isBlank() && wiki.isNotBlank(),
            works = works,
            worksInLibrary = works.isNotEmpty(),
        )
    }

    // ---------- Adresses d'images (pures, sans E/S) ----------

    /**
     * Adresses candidates d'une affiche, dans l'ordre : transcodeur photo
     * {uri}/photo/:/transcode?width=..&height=..&minSize=1&upscale=1&url={path}&X-Plex-Token=..,
     * puis {uri}{path}?X-Plex-Token=.. ; une adresse absolue telle quelle ; vide si [path] est vide.
     */
    fun thumbSources(server: ServerEndpoint, path: String): List<String> = imageSources(server, path, 300, 450)

    /** Comme [thumbSources] pour une image 16:9 de [width]×[height]. */
    fun wideSources(server: ServerEndpoint, path: String, width: Int, height: Int): List<String> =
        imageSources(server, path, width, height)

    // ---------- Aides privées ----------

    private fun plexTv() = address("soldefen.plextv", "https://plex.tv")

    /** {uri}{path} et ses paramètres (encodés). */
    private fun url(server: ServerEndpoint, path: String, vararg query: Pair<String, String>): HttpUrl =
        (server.uri.trimEnd('/') + path).toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()

    /** GET au serveur avec son jeton ; rend le corps. */
    private fun get(server: ServerEndpoint, path: String, vararg query: Pair<String, String>): String =
        send(server, "GET", path, *query)

    /** Appel au serveur par [method] (PUT/POST sans corps) ; rend le corps, lève une IOException hors 2xx. */
    private fun send(server: ServerEndpoint, method: String, path: String, vararg query: Pair<String, String>): String {
        val body = if (method == "PUT" || method == "POST") emptyBody else null
        val req = plexRequest(url(server, path, *query), clientId, server.accessToken).method(method, body).build()
        return http.fetch(req)
    }

    /** Les Metadata[] d'une réponse du serveur. */
    private fun list(server: ServerEndpoint, path: String, vararg query: Pair<String, String>): List<Metadata> =
        container(get(server, path, *query)).metadata

    /** Le MediaContainer d'une réponse (vide si le corps n'en a pas). */
    private fun container(body: String): MediaContainer =
        if (body.isBlank()) MediaContainer() else plexJson.decodeFromString<Envelope>(body).mediaContainer

    /** Transcodeur photo à [width]×[height], puis le fichier tel quel ; jeton en paramètre (les images partent sans en-têtes). */
    private fun imageSources(server: ServerEndpoint, path: String, width: Int, height: Int): List<String> {
        if (path.isBlank()) return emptyList()
        if (path.startsWith("http")) return listOf(path)
        val base = server.uri.trimEnd('/')
        val token = enc(server.accessToken)
        return listOf(
            "$base/photo/:/transcode?width=$width&height=$height&minSize=1&upscale=1&url=${enc(path)}&X-Plex-Token=$token",
            "$base$path${if ('?' in path) '&' else '?'}X-Plex-Token=$token",
        )
    }

    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    /** Résumé Wikipédia de la page [name] (espaces en « _ ») ; lève une IOException sur 404. */
    private fun wikipediaExtract(name: String): String {
        val url = address("soldefen.wikipedia", "https://fr.wikipedia.org").plus("/api/rest_v1/page/summary").toHttpUrl()
            .newBuilder().addPathSegment(name.trim().replace(' ', '_')).build()
        return plexJson.decodeFromString<WikiSummary>(http.fetch(plexRequest(url, clientId).build())).extract.trim()
    }
}

/** {"MediaContainer": {...}} */
@Serializable
private class Envelope(@SerialName("MediaContainer") val mediaContainer: MediaContainer = MediaContainer())

@Serializable
private class MediaContainer(
    val machineIdentifier: String = "",
    @SerialName("Metadata") val metadata: List<Metadata> = emptyList(),
    /** Sections, genres ou personnes selon l'appel : décodés à part. */
    @SerialName("Directory") val directory: List<JsonObject> = emptyList(),
    @SerialName("Hub") val hub: List<HubEntry> = emptyList(),
)

/** Entrée de /library/people/{id} : seul le résumé sert. */
@Serializable
private class PersonEntry(val summary: String = "")

@Serializable
private class WikiSummary(val extract: String = "")

/** GET plex.tv /api/v2/user. */
@Serializable
private class PlexTvUser(
    val id: Long = 0,
    val username: String = "",
    val title: String = "",
    val email: String = "",
    val thumb: String = "",
)

/** Une ressource de plex.tv /api/v2/resources. */
@Serializable
private class PlexTvResource(
    val name: String = "",
    val clientIdentifier: String = "",
    val provides: String = "",
    val owned: Boolean = false,
    val accessToken: String = "",
    val connections: List<PlexTvConnection> = emptyList(),
)

@Serializable
private class PlexTvConnection(val uri: String = "", val local: Boolean = false, val relay: Boolean = false)
