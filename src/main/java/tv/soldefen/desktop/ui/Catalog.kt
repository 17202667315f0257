package tv.soldefen.desktop.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Toute la bibliothèque Plex en mémoire, mise en cache par serveur. Une section en échec
 * contribue une liste vide.
 * Le catalogue n'est alors pas gardé : le chargement suivant le redemande.
 */
internal class Catalog {
    @Volatile
    private var cache: Pair<String, List<Metadata>>? = null
    private val lock = Mutex()

    suspend fun load(
        client: PlexClient,
        server: ServerEndpoint,
        sections: List<LibrarySection>,
    ): List<Metadata> = lock.withLock {
        // A hit requires the same server; the sections argument is then ignored, and loading
        // another server replaces the single entry.
        cache?.takeIf { it.first == server.clientIdentifier }?.let { return it.second }
        var failed = false
        val all = coroutineScope {
            // Sections load in parallel; results keep section order, and a failing section adds
            // nothing.
            sections.map { sec -> async(Dispatchers.IO) { runCatching { client.items(server, sec.key) }.onFailure { failed = true }.getOrDefault(emptyList()) } }
                .awaitAll().flatten()
        }
        if (!failed) cache = server.clientIdentifier to all
        all
    }
}
