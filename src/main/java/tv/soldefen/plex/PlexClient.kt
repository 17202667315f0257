package tv.soldefen.plex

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

    // ---------- plex.tv ----------

    /** GET {plextv}/api/v2/user (X-Plex-Token = [token]). */
    fun account(token: String): PlexAccount = TODO()

    /**
     * GET {plextv}/api/v2/resources?includeHttps=1&includeRelay=1 : les ressources qui fournissent
     * « server », avec leur jeton d'accès et leurs connexions (locales d'abord, relais en dernier).
     */
    fun servers(token: String): List<ServerEndpoint> = TODO()

    // ---------- Serveur ----------

    /**
     * Essaie [ServerEndpoint.uri] puis chaque connexion (délai court) : GET {c}/identity, dont
     * `MediaContainer.machineIdentifier` doit valoir clientIdentifier. Renvoie la copie avec
     * l'adresse qui répond, ou null.
     */
    fun reach(server: ServerEndpoint): ServerEndpoint? = TODO()

    /** GET /library/sections → Directory[]. */
    fun sections(server: ServerEndpoint): List<LibrarySection> = TODO()

    /** GET /library/sections/{key}/all. */
    fun items(server: ServerEndpoint, sectionKey: String): List<Metadata> = TODO()

    /** GET /library/sections/{key}/all?includeCollections=1 (sagas en type « collection »). */
    fun itemsWithCollections(server: ServerEndpoint, sectionKey: String): List<Metadata> = TODO()

    /** GET /library/sections/{key}/all?genre={k1},{k2} (virgule = ou). */
    fun itemsByGenre(server: ServerEndpoint, sectionKey: String, genreKeys: List<String>): List<Metadata> = TODO()

    /** GET /library/sections/{key}/genre → Directory[] (key = id du genre, title). */
    fun genres(server: ServerEndpoint, sectionKey: String): List<TagItem> = TODO()

    /** GET /library/sections/{key}/collections. */
    fun collections(server: ServerEndpoint, sectionKey: String): List<Metadata> = TODO()

    /** GET /hubs/sections/{key} → Hub[]. */
    fun sectionHubs(server: ServerEndpoint, sectionKey: String): List<HubEntry> = TODO()

    /** GET /library/sections/{key}/onDeck. */
    fun onDeck(server: ServerEndpoint, sectionKey: String): List<Metadata> = TODO()

    /** GET /library/sections/{key}/recentlyAdded (X-Plex-Container-Start=0, Size=[limit]). */
    fun recentlyAdded(server: ServerEndpoint, sectionKey: String, limit: Int): List<Metadata> = TODO()

    /**
     * GET /library/metadata/{rk} (avec [full] : checkFiles=1&includeMarkers=1&includeChapters=1).
     * Null si absent (404 ou liste vide).
     */
    fun metadata(server: ServerEndpoint, ratingKey: String, full: Boolean = false): Metadata? = TODO()

    /** GET /library/metadata/{rk}/children ; une collection répond sur /library/collections/{rk}/children. */
    fun children(server: ServerEndpoint, ratingKey: String): List<Metadata> = TODO()

    /** GET /library/metadata/{showKey}/allLeaves (ordre de diffusion). */
    fun allEpisodes(server: ServerEndpoint, showKey: String): List<Metadata> = TODO()

    /** GET /library/metadata/{rk}/extras. */
    fun extras(server: ServerEndpoint, ratingKey: String): List<Metadata> = TODO()

    /** GET /library/metadata/{showKey}/onDeck → le prochain épisode, ou null. */
    fun showOnDeck(server: ServerEndpoint, showKey: String): Metadata? = TODO()

    /** PUT /:/scrobble ou /:/unscrobble ?identifier=com.plexapp.plugins.library&key={rk}. */
    fun setWatched(server: ServerEndpoint, ratingKey: String, watched: Boolean): Unit = TODO()

    /**
     * GET /:/timeline?ratingKey={rk}&key=/library/metadata/{rk}&state=..&time=..&duration=..
     * avec l'en-tête X-Plex-Session-Identifier.
     */
    fun timeline(server: ServerEndpoint, ratingKey: String, state: String, time: Long, duration: Long, sessionId: String): Unit = TODO()

    /** GET /video/:/transcode/universal/stop?session={sessionId}. */
    fun stopTranscode(server: ServerEndpoint, sessionId: String): Unit = TODO()

    /** PUT /library/parts/{partId}?audioStreamID={id}&allParts=1. */
    fun setAudioStream(server: ServerEndpoint, partId: Long, streamId: Int): Unit = TODO()

    /** PUT /library/parts/{partId}?subtitleStreamID={id}&allParts=1 (0 = aucun). */
    fun setSubtitleStream(server: ServerEndpoint, partId: Long, streamId: Int): Unit = TODO()

    /** DELETE /library/metadata/{rk}. */
    fun deleteItem(server: ServerEndpoint, ratingKey: String): Unit = TODO()

    /** PUT /actions/removeFromContinueWatching?ratingKey={rk}. */
    fun removeFromContinueWatching(server: ServerEndpoint, ratingKey: String): Unit = TODO()

    /**
     * POST /playQueues?type=video&uri=server://{clientIdentifier}/com.plexapp.plugins.library/library/metadata/{rk}
     * &extrasPrefixCount={trailers} → Metadata[] (les prérolls précèdent le film).
     */
    fun cinemaQueue(server: ServerEndpoint, ratingKey: String, trailers: Int): List<Metadata> = TODO()

    /**
     * Fiche d'une personne : GET /library/people/{id} (bio = summary), à défaut le résumé
     * Wikipédia {wiki}/api/rest_v1/page/summary/{nom} (fromWikipedia) ; œuvres : chaque section
     * film/série GET /library/sections/{key}/all?actor={id}.
     */
    fun person(server: ServerEndpoint, role: RoleItem, accountToken: String): PersonInfo = TODO()

    // ---------- Adresses d'images (pures, sans E/S) ----------

    /**
     * Adresses candidates d'une affiche, dans l'ordre : transcodeur photo
     * {uri}/photo/:/transcode?width=..&height=..&minSize=1&upscale=1&url={path}&X-Plex-Token=..,
     * puis {uri}{path}?X-Plex-Token=.. ; une adresse absolue telle quelle ; vide si [path] est vide.
     */
    fun thumbSources(server: ServerEndpoint, path: String): List<String> = TODO()

    /** Comme [thumbSources] pour une image 16:9 de [width]×[height]. */
    fun wideSources(server: ServerEndpoint, path: String, width: Int, height: Int): List<String> = TODO()
}
