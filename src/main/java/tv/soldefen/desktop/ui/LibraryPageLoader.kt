package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

internal class LibraryPageLoader(
    private val style: StyleCard?,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val section: LibrarySection,
    private val pane: LibraryPane,
    private val isMovie: Boolean,
    private val sagas: MutableState<Boolean>,
) {
    suspend operator fun invoke(): List<Any> =
        when {
            style != null -> client.itemsByGenre(server, section.key, style.keys)
            pane == LibraryPane.NEWS -> newsRows(client, server, section)
            pane == LibraryPane.LIBRARY && sagasEnabled(sagas) && isMovie -> client.itemsWithCollections(server, section.key)
            pane == LibraryPane.LIBRARY -> client.items(server, section.key)
            else -> client.collections(server, section.key)
        }
}

/** L'état « sagas » de la page : les films d'une saga regroupés sous leur collection. */
internal fun sagasEnabled(sagas: MutableState<Boolean>): Boolean = sagas.value

/**
 * Les rangées « Nouveautés » d'une section, tirées de ses hubs : « Continuer à regarder » et
 * « Derniers ajouts » (avec les mêmes replis que l'accueil), « Regarder à nouveau » quand le
 * serveur en donne un, puis les autres hubs non vides dans l'ordre du serveur. Appel bloquant.
 */
internal fun newsRows(client: PlexClient, server: ServerEndpoint, section: LibrarySection): List<Shelf> {
    // If the hub call fails, the list is empty and the first two rows fall back to their own requests.
    val hubs = runCatching { client.sectionHubs(server, section.key) }.getOrNull().orEmpty()
    val used = listOfNotNull(hub(hubs, *CONTINUE_HUBS), hub(hubs, *ADDED_HUBS))
    val againHub = hub(hubs, "again", "rewatch", "recentlyviewed")
    // The titles end like placeOf expects, so the card menu knows the Continue and Again rows.
    val rows = homeOf(client, server, section, hubs, limit = Int.MAX_VALUE) +
        Shelf("${section.title} - Regarder à nouveau", againHub?.metadata.orEmpty()) +
        hubs.filter { h -> h !== againHub && used.none { it === h } }
            .map { Shelf("${section.title} - ${it.title}", it.metadata) }
    return rows.filter { it.items.isNotEmpty() }
}
