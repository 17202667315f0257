package tv.soldefen.desktop.player

import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.soldefen.desktop.data.Prefs
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.ui.clipToken
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Résolution des bonus/prerolls joués avant un film. Lecture seule et best-effort :
 * si la source (dossier distant ou serveur) échoue, la séance démarre simplement sans bonus.
 */
object Prerolls {
    val BASE: String = System.getProperty("soldefen.prerolls", "https://media.example/preroll/")

    private const val HOME_SERVER = "f7bf5d4316319edad8bc982ad828781958366abb"

    /**
     * The 6-second connect and read timeouts limit how long the film start can wait on an
     * unreachable folder.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    fun allowed(serverId: String): Boolean = serverId == HOME_SERVER

    /** Volume de lecture configuré, borné 0..100. */
    val volume: Int get() = Prefs.get().prerollVolume.coerceIn(0, 100)

    /**
     * Bonus d'un long métrage. En mode séquentiel sur le serveur autorisé, le fichier suivant du
     * dossier distant ; sinon les éléments qui précèdent le film dans la file cinéma du serveur.
     */
    fun forFeature(
        client: PlexClient,
        server: ServerEndpoint,
        store: SettingsStore,
        feature: Metadata,
        resuming: Boolean,
        personal: Boolean,
    ): List<PlayRequest> {
        val mode = store.all().prerollMode
        if (mode == "off" || feature.type != "movie" || resuming || personal) return emptyList()
        val files =
            if (mode == "sequential" && allowed(server.clientIdentifier)) folder() else null
        // Null when the folder read fails or every file is in the bad set; the server queue is
        // then used instead.
        val remote = files?.let { next(it, store.prerollLast(), store.prerollBad()) }
        if (remote != null) {
            Log.i("Préroll séquentiel : ${remote.name}")
            return listOf(
                PlayRequest.clip(
                    remote.url,
                    "Bonus",
                    ClipKind.PREROLL,
                    server.accessToken,
                    remote.key,
                    remote.name,
                )
            )
        }
        // A failed server call becomes an empty queue, so the film starts without bonus.
        val queue = runCatching { client.cinemaQueue(server, feature.ratingKey, 0) }
            .onFailure { Log.e("Bonus du serveur", it) }
            .getOrDefault(emptyList())
        val index = queue.indexOfFirst { it.ratingKey == feature.ratingKey }
        // -1 means the film is absent and 0 means nothing precedes it; both give no bonus.
        if (index <= 0) return emptyList()
        return queue.take(index).mapNotNull { clip ->
            val complete =
                if (clip.media.isEmpty() && clip.ratingKey.isNotBlank()) {
                    // Items without media are fetched again by ratingKey; a null result keeps the
                    // bare item, which is then dropped for lack of a path.
                    client.metadata(server, clip.ratingKey) ?: clip
                } else {
                    clip
                }
            val path = complete.media.firstOrNull()?.part?.firstOrNull()?.key
            if (path.isNullOrBlank()) return@mapNotNull null
            val uri =
                if (path.startsWith("http")) path else server.uri.trimEnd('/') + path
            PlayRequest.clip(uri, "Bonus", ClipKind.PREROLL, clipToken(server, uri))
        }
    }

    /**
     * Extrait les fichiers vidéo d'un index HTML, un par nom. Le texte qui suit le lien sur la
     * même ligne, débarrassé des balises, sert de signature.
     */
    fun parse(html: String): List<RemotePreroll> {
        val byName = linkedMapOf<String, RemotePreroll>()
        val href = Regex("""href="([^"?#]+\.(?:mp4|m4v|mkv|mov|webm))"""", RegexOption.IGNORE_CASE)
        html.split('\n').forEach { line ->
            href.findAll(line).forEach { link ->
                val raw = link.groupValues[1].substringAfterLast('/')
                // « + » est gardé tel quel au lieu d'être décodé en espace.
                val name = runCatching {
                    URLDecoder.decode(
                        link.groupValues[1].substringAfterLast('/').replace("+", "%2B"),
                        Charsets.UTF_8,
                    )
                }.getOrDefault(raw)
                // Only the first link for a name is kept; later duplicates, even with other text,
                // are ignored.
                if (name.isNotBlank() && name !in byName) {
                    // Example: the line rest `>a.mp4</a> <td>5M</td>` gives ">a.mp4 5M", because
                    // the match stops at the closing quote.
                    val signature =
                        line.substring(link.range.last + 1)
                            .replace(Regex("<[^>]*>"), " ")
                            .replace(Regex("\\s+"), " ")
                            .trim()
                    byName[name] = RemotePreroll(name, signature)
                }
            }
        }
        return byName.values.toList()
    }

    /**
     * Choisit le suivant en ignorant les fichiers défectueux. Le tri est insensible à la casse et
     * la rotation revient au début après le dernier nom.
     */
    fun next(
        files: List<RemotePreroll>,
        last: String,
        bad: Set<String>,
    ): RemotePreroll? {
        val catalogue =
            files
                .filter { it.key !in bad }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        if (catalogue.isEmpty()) return null
        if (last.isBlank()) return catalogue.first()
        // Example: with a, B, c, last "b" gives c and last "c" wraps to a. A removed last name
        // still gives the next greater one.
        return catalogue.firstOrNull { String.CASE_INSENSITIVE_ORDER.compare(it.name, last) > 0 }
            ?: catalogue.first()
    }

    /** Lit l'index du dossier distant ; null en cas d'échec. */
    private fun folder(): List<RemotePreroll>? =
        runCatching {
            val response =
                http
                    .newCall(Request.Builder().url(BASE).get().build())
                    .execute()
            // A non-2xx status gives null; a missing body gives an empty list.
            response.use { if (!it.isSuccessful) null else parse(it.body?.string().orEmpty()) }
        }.onFailure { Log.e("Dossier des prérolls", it) }
            .getOrNull()
}
