/*
 * Shows a search page that loads the whole catalogue for the current server and filters it by the
 * typed text. The caller owns the query through query and onQuery, and this page only derives
 * results from it. The catalogue load, the filter-and-rank step and the poster grid run in that
 * order. The grid also hides entries that the card menu's edits mark as deleted, and clicking a
 * card passes its Metadata to onItem.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

// ═══════════ SEARCH — substring search across all sections ══════════

@Composable
internal fun SearchPage(
    client: PlexClient,
    server: ServerEndpoint,
    sections: List<LibrarySection>,
    catalog: Catalog,
    query: String,
    onQuery: (String) -> Unit,
    onItem: (Metadata) -> Unit,
) {
    // Null means the catalogue is still loading. The state is keyed by the server's
    // clientIdentifier, so switching servers resets it to null.
    var all by remember(server.clientIdentifier) { mutableStateOf<List<Metadata>?>(null) }
    // Reruns whenever the server changes. A failed load is logged and stored as an empty list, so
    // the page ends up on the no-match message instead of staying on the loading text.
    LaunchedEffect(server.clientIdentifier) {
        all = runCatching { catalog.load(client, server, sections) }
            .onFailure { Log.e("Catalogue pour la recherche", it) }
            .getOrDefault(emptyList())
    }

    // Remembered without a key, so the same requester lives for the page's whole lifetime.
    val focus = remember { FocusRequester() }
    // Auto-focus the search field once, shortly after entering the page.
    LaunchedEffect(Unit) { delay(100); runCatching { focus.requestFocus() } }

    // Both the query and every title go through fold before comparing, so matching always happens
    // in the same normalised form.
    val q = fold(query.trim())
    // Recomputed only when the catalogue or the folded query changes, not on every recomposition.
    val results = remember(all, q) {
        val items = all ?: return@remember emptyList()
        // Queries shorter than 3 characters give no results. Titles containing q are kept, those
        // starting with it sort first, ties sort by folded title, and the list is cut at 120. For
        // example, with q "ali", "Alien" ranks 0 and "Mali" ranks 1, so "Alien" comes first.
        if (q.length < 3) emptyList()
        else items.filter { fold(it.title).contains(q) }
            .sortedWith(compareBy({ if (fold(it.title).startsWith(q)) 0 else 1 }, { fold(it.title) }))
            .take(120)
    }

    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 22.dp, end = 12.dp)) {
        Txt("Recherche", size = 24.sp, weight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))

        Box(
            Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .background(Panel, RoundedCornerShape(8.dp))
                .border(2.dp, FocusRing.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint is drawn in the same TopStart box under the text field and shows only while
            // the raw query is empty.
            if (query.isEmpty()) Txt("Titre d'un film ou d'une série…", color = Muted, size = 17.sp)
            BasicTextField(
                value = query,
                onValueChange = onQuery,
                singleLine = true,
                textStyle = TextStyle(color = Paper, fontSize = 17.sp),
                cursorBrush = SolidColor(Accent),
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
            )
        }

        Spacer(Modifier.height(16.dp))

        // The branches are checked in order: loading comes before the length check, which comes
        // before the empty check.
        when {
            all == null -> Txt("Chargement du catalogue…", color = Accent, size = 15.sp)
            q.length < 3 -> Txt("Tapez au moins 3 lettres.", color = Muted, size = 15.sp)
            results.isEmpty() -> Txt("Aucun titre ne correspond.", color = Muted, size = 15.sp)
            else -> {
                val menu = LocalCardMenu.current
                // Deleted items are removed after the cap of 120, so the grid can show fewer than
                // 120 cards. With no menu or no edits, the results are shown unchanged.
                val shown = menu?.edits?.let { e -> results.filterNot { e.isDeleted(it.ratingKey) } } ?: results
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    contentPadding = PaddingValues(top = 4.dp, end = 16.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Each card is fixed at 150dp, matching the adaptive column minimum.
                    items(shown) { m ->
                        PosterCard(client, server, m, false, Modifier.width(150.dp)) { onItem(m) }
                    }
                }
            }
        }
    }
}
