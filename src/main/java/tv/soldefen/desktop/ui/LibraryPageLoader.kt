package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.HubEntry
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
    fun hub(vararg words: String): HubEntry? =
        words.firstNotNullOfOrNull { word -> hubs.firstOrNull { it.hubIdentifier.contains(word, ignoreCase = true) } }

    val continueHub = hub("continue", "ondeck", "inprogress")
    val addedHub = hub("recentlyadded")
    val againHub = hub("again", "rewatch", "recentlyviewed")
    val continueItems = continueHub?.metadata
        ?: runCatching { client.onDeck(server, section.key) }.getOrDefault(emptyList())
    val added = addedHub?.metadata
        ?: runCatching { client.recentlyAdded(server, section.key, limit = 80) }.getOrDefault(emptyList())
    // The titles end like placeOf expects, so the card menu knows the Continue and Again rows.
    val rows = listOf(
        Shelf("${section.title} - Continuer à regarder", continueItems),
        Shelf("${section.title} - Derniers ajouts", if (section.type == "show") groupAdditions(added) else added),
        Shelf("${section.title} - Regarder à nouveau", againHub?.metadata.orEmpty()),
    ) + hubs.filter { it !== continueHub && it !== addedHub && it !== againHub }
        .map { Shelf("${section.title} - ${it.title}", it.metadata) }
    return rows.filter { it.items.isNotEmpty() }
}
