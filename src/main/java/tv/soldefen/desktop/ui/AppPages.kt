/*
 * Maps a library item to the page it opens, shows a collection's titles as a poster grid, and
 * shows a short-lived notice at the bottom of the screen. CollectionPage fetches the collection's
 * children once per collection ratingKey, on the IO dispatcher, through CollectionChildrenLoader.
 * It keeps the loaded list and an error text as state, and drops any card the card menu's edits
 * mark as deleted. Notice calls onDone five seconds after its text is set.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * La page d'un élément : une saga, une série (ouverte sur la saison pour une saison), sinon sa
 * fiche. Une saison regroupée par l'accueil porte sa propre clé en parentRatingKey, et celle de
 * sa série en grandparentRatingKey.
 */
internal fun pageOf(item: Metadata): Page = when (item.type) {
    "collection" -> Page.Collection(item)
    "show" -> Page.Show(item.ratingKey, null)
    "season" -> Page.Show(if (item.parentRatingKey == item.ratingKey) item.grandparentRatingKey else item.parentRatingKey, item.ratingKey)
    else -> Page.Movie(item.ratingKey)
}

/** Page d'une saga : ses titres en grille, chacun ouvrant sa page. */
@Composable
internal fun CollectionPage(client: PlexClient, server: ServerEndpoint, collection: Metadata, onItem: (Metadata) -> Unit) {
    // Null means still loading. Because remember is keyed on ratingKey, opening another collection
    // resets this to null, so the grid never shows the previous collection's titles while the new
    // ones load.
    var items by remember(collection.ratingKey) { mutableStateOf<List<Metadata>?>(null) }
    // An empty string means no error. The when below tests the error before the list, so a failure
    // replaces the loading text.
    var error by remember(collection.ratingKey) { mutableStateOf("") }
    LaunchedEffect(collection.ratingKey) {
        // A failed load is logged and shown as a message, and items stays null.
        runCatching { withContext(Dispatchers.IO) { CollectionChildrenLoader(client, server, collection)() } }
            .onSuccess { items = it }
            .onFailure { Log.e("Saga ${collection.title}", it); error = "Impossible de charger la saga." }
    }
    // Null when no card menu is provided, and then nothing is filtered out.
    val edits = LocalCardMenu.current?.edits
    // Copied to a local val so the else branch can use it as non-null; a delegated var cannot be
    // smart cast.
    val list = items
    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 22.dp, end = 12.dp)) {
        Txt(collection.title, size = 24.sp, weight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        when {
            error.isNotBlank() -> Txt(error, color = Danger, size = 15.sp)
            list == null -> Txt("Chargement…", color = Accent, size = 15.sp)
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(top = 4.dp, end = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The filter runs again on each recomposition, so a title deleted from the card
                // menu leaves the grid without reloading the collection.
                items(list.filterNot { edits?.isDeleted(it.ratingKey) == true }) { m ->
                    PosterCard(client, server, m, false) { onItem(m) }
                }
            }
        }
    }
}

/** Avis passager en bas de l'écran, retiré au bout de 5 s par [onDone]. */
@Composable
internal fun Notice(text: String, modifier: Modifier, onDone: () -> Unit) {
    // Keyed on text: a new text restarts the 5 s timer, and the same text shown again does not.
    LaunchedEffect(text) {
        delay(5_000)
        onDone()
    }
    Box(
        modifier
            .padding(bottom = 28.dp)
            .widthIn(max = 640.dp)
            .background(Panel, RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) { Txt(text, size = 14.sp) }
}

/**
 * Wraps the children fetch as a callable object, which CollectionPage invokes inside its IO
 * context.
 */
private class CollectionChildrenLoader(
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val collection: Metadata,
) {
    /**
     * Unlike the other loaders, exceptions from client.children reach the caller uncaught.
     */
    suspend operator fun invoke() = client.children(server, collection.ratingKey)
}
