/*
 * Renders one library section and loads its list for the selected view. The view is identified by
 * a cache key built from the pane, the selected style card and the saga toggle. The first time a
 * key is seen, the list is fetched on the IO dispatcher and stored in state.cache, so coming back
 * to that view shows the stored list without refetching. Style cards load once per state and are
 * cached under "styles"; the Idea dialog reuses them. The loaded list is shown as rows when it
 * holds Shelf entries, otherwise as a poster grid. The small function classes at the end adapt
 * per-item functions to the grid's index-based key and content-type parameters.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Les onglets de la page, dans l'ordre affiché. */
private val PANES = listOf(
    LibraryPane.NEWS to "Nouveautés",
    LibraryPane.LIBRARY to "Bibliothèque",
    LibraryPane.COLLECTIONS to "Collections",
)

/**
 * Page d'une bibliothèque : onglets Nouveautés (rangées), Bibliothèque et Collections (grille
 * d'affiches), fiches de style, sagas pour les films et bouton « Idée ». Les listes chargées
 * restent dans [LibraryState.cache] ; un titre, une saga ou une collection s'ouvre par [onItem].
 */
@Composable
internal fun LibraryPage(
    client: PlexClient,
    server: ServerEndpoint,
    section: LibrarySection,
    state: LibraryState,
    store: SettingsStore,
    onItem: (Metadata) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Only the exact type "movie" enables the Sagas button and the saga part of the key.
    val isMovie = section.type == "movie"
    // Seeded from the saved preference; toggling saves it back.
    val sagas = remember(state) { mutableStateOf(store.all().sagaMode) }
    val pane = state.pane
    val style = state.style
    // A style card lists the same titles whatever the pane; sagas only change the movie library.
    val key = if (style != null) "style|${style.keys}" else "$pane|${pane == LibraryPane.LIBRARY && isMovie && sagasEnabled(sagas)}"
    // Keyed on the state too: another library at the same place in App starts afresh.
    var list by remember(state, key) { mutableStateOf(state.cache[key] as? List<*>) }
    // This is keyed on the key, so changing pane, style or saga mode clears an earlier error and
    // allows a new load.
    var error by remember(state, key) { mutableStateOf("") }
    @Suppress("UNCHECKED_CAST")
    var cards by remember(state) { mutableStateOf(state.cache["styles"] as? List<StyleCard>) }
    var idea by remember(state) { mutableStateOf(false) }
    // Restarts whenever state or key changes. Toggling Sagas in the movie library changes the key
    // whenever sagasEnabled(sagas) changes its answer, so each mode gets its own cache entry and
    // its own load.
    LaunchedEffect(state, key) {
        // A list found in the cache for this key skips the fetch.
        if (list != null) return@LaunchedEffect
        // On failure the list stays null and the error is set; the when below checks the error
        // first, so the error text replaces "Chargement…".
        runCatching { withContext(Dispatchers.IO) { LibraryPageLoader(style, client, server, section, pane, isMovie, sagas)() } }
            .onSuccess { state.cache[key] = it; list = it }
            .onFailure { Log.e("Bibliothèque ${section.title}", it); error = "Impossible de charger la bibliothèque." }
    }
    LaunchedEffect(state) {
        if (cards != null) return@LaunchedEffect
        // Runs once per state, because the result is cached under "styles".
        val loaded = withContext(Dispatchers.IO) { StyleCardLoader(client, server, section)() }
        state.cache["styles"] = loaded
        cards = loaded
    }
    // Un nouvel onglet ou une fiche de style repart du haut de la grille.
    fun go(next: LibraryPane, card: StyleCard? = null) {
        // A pane tab passes no card, which clears any selected style. A style card always opens
        // the LIBRARY pane with that card.
        state.change(next)
        state.style = card
        // scrollToItem suspends, so it runs in the page's scope.
        scope.launch { state.grid.scrollToItem(0) }
    }

    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 22.dp)) {
        // With a style card selected, a title such as "Films" becomes "Films · Action".
        Txt(section.title + (style?.let { " · ${it.label}" } ?: ""), size = 24.sp, weight = FontWeight.Bold)
        Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A tab is primary only when no style card is selected, so none is highlighted while a
            // style is shown.
            PANES.forEach { (p, label) -> Btn(label, primary = style == null && pane == p) { go(p) } }
            if (isMovie && pane == LibraryPane.LIBRARY && style == null) {
                Btn("Sagas", selected = sagasEnabled(sagas)) {
                    // Flips the value in memory, then saves it. The flip changes the key, which
                    // starts the load for the other mode.
                    sagas.value = !sagas.value
                    store.edit { it.copy(sagaMode = sagas.value) }
                }
            }
            Btn("Idée") { idea = true }
        }
        // While the cards are still loading (null) or the list is empty, no style row is drawn.
        val styles = cards.orEmpty()
        if (styles.isNotEmpty()) {
            LazyRow(Modifier.padding(top = 12.dp), contentPadding = PaddingValues(end = 28.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(styles) { card -> Btn(card.label, selected = card == style) { go(LibraryPane.LIBRARY, card) } }
            }
        }
        val shown = list
        val top = Modifier.padding(top = 16.dp)
        // The order matters: error first, then loading (null), then an empty list, then the layout
        // chosen from the first element.
        when {
            error.isNotBlank() -> Txt(error, top, color = Danger, size = 15.sp)
            shown == null -> Txt("Chargement…", top, color = Accent, size = 15.sp)
            shown.isEmpty() -> Txt("Rien ici pour l'instant.", top, color = Muted, size = 15.sp)
            // Only the first element decides the row layout; filterIsInstance drops any entry that
            // is not a Shelf.
            shown.first() is Shelf -> LazyColumn(contentPadding = PaddingValues(top = 16.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(26.dp)) {
                items(shown.filterIsInstance<Shelf>()) { shelf -> ShelfRow(client, server, shelf, onItem) }
            }
            else -> {
                val menu = LocalCardMenu.current
                val all = shown.filterIsInstance<Metadata>()
                // With a card menu present, titles its edits mark as deleted are hidden at once,
                // without reloading. Without a menu, every title is shown.
                val items = menu?.edits?.let { e -> all.filterNot { e.isDeleted(it.ratingKey) } } ?: all
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    state = state.grid,
                    contentPadding = PaddingValues(top = 16.dp, end = 28.dp, bottom = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Items are keyed by ratingKey. The content type is null for every item, so
                    // all posters share one type.
                    items(items.size, key = ItemKeyAt({ it.ratingKey }, items), contentType = ItemContentTypeAt(NullContentType(), items)) { i ->
                        val item = items[i]
                        PosterCard(client, server, item, false) { onItem(item) }
                    }
                }
            }
        }
    }
    // Choosing a title in the dialog closes it first, then opens the title through onItem.
    if (idea) IdeaDialog(client, server, section, cards.orEmpty(), onItem = { idea = false; onItem(it) }, onClose = { idea = false })
}

/** Clé de la i-ème entrée de la liste. */
private class ItemKeyAt(
    private val key: (Metadata) -> Any,
    private val items: List<Metadata>
) : (Int) -> Any
{
    // Looks up item i in the list captured at construction and returns its key.
    override operator fun invoke(i: Int): Any = key(items[i])
}

/** Type d'une entrée pour le pooling de compositions. */
private class ItemContentTypeAt (
    private val contentType: (Metadata) -> Any?,
    private val items: List<Metadata>
) : (Int) -> Any?
{
    /**
     * Looks up item i in the captured list and returns its content type.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}

/** Fonction par défaut d'un item : renvoie toujours null. */
private class NullContentType : (Any?) -> Any?
{
    override fun invoke(item: Any?): Any?
    {
        // Returns null for any item.
        return null
    }
}
