/*
 * Builds the home screen: each library section contributes a "continue watching" shelf and a
 * "recently added" shelf, shown as horizontal rows of poster cards. Shelves come from the
 * section's hubs when a matching hub exists, and from direct onDeck or recentlyAdded calls
 * otherwise. HomePage keys its state and a process-wide cache on the server identifier plus the
 * section keys. It reloads off the main thread only when the cache entry is stale or the refresh
 * value changed, and it keeps any shelves already shown if a reload fails.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.HubEntry
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import java.util.concurrent.ConcurrentHashMap

/**
 * Caps the length of a movie "recently added" shelf (homeOf's default limit) and of a grouped show
 * shelf (groupAdditions).
 */
private const val HOME_LIMIT = 24

@Composable
fun HomePage(
    client: PlexClient,
    server: ServerEndpoint,
    sections: List<LibrarySection>,
    refresh: Int,
    onItem: (Metadata) -> Unit,
) {
    // For example, identifier "abc" with section keys 1 and 2 gives "abc|1,2"; changing the server
    // or the section list starts fresh state and a separate cache entry.
    val cacheKey = server.clientIdentifier + "|" + sections.joinToString(",") { it.key }
    // Seeded from the cache so revisiting the page shows the last shelves at once; null means
    // nothing has loaded yet.
    var shelves by remember(cacheKey) { mutableStateOf(HomeCache.shelves(cacheKey)) }
    var error by remember(cacheKey) { mutableStateOf("") }
    // A changed refresh value reruns the effect and, since fresh requires an equal refresh, forces
    // a reload.
    LaunchedEffect(cacheKey, refresh) {
        if (HomeCache.fresh(cacheKey, refresh)) return@LaunchedEffect
        // Cancellation is rethrown so that leaving the composition ends the effect without logging
        // it; the error text is set only when no shelves exist to keep showing.
        runCatching { withContext(Dispatchers.IO) { loadHome(client, server, sections) } }
            .onSuccess { shelves = it; HomeCache.put(cacheKey, refresh, it); error = "" }
            .onFailure { if (it is CancellationException) throw it; Log.e("Accueil", it); if (shelves == null) error = "Impossible de charger l'accueil." }
    }
    val list = shelves
    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 22.dp)) {
        Txt("Accueil", size = 24.sp, weight = FontWeight.Bold)
        // The order matters: an error hides the loading text, and an empty list is told apart from
        // a null one, which means not loaded.
        when {
            error.isNotBlank() -> Txt(error, color = Danger, size = 15.sp, modifier = Modifier.padding(top = 16.dp))
            list == null -> Txt("Chargement…", color = Accent, size = 15.sp, modifier = Modifier.padding(top = 16.dp))
            list.isEmpty() -> Txt("Rien de neuf pour l'instant.", color = Muted, size = 15.sp, modifier = Modifier.padding(top = 16.dp))
            else -> LazyColumn(contentPadding = PaddingValues(top = 16.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(26.dp)) {
                items(list) { shelf -> ShelfRow(client, server, shelf, onItem) }
            }
        }
    }
}

@Composable internal fun ShelfRow(client: PlexClient, server: ServerEndpoint, shelf: Shelf, onItem: (Metadata) -> Unit) {
    // The place derived from the title filters hidden items and is passed down to the cards
    // through LocalPlace.
    val place = placeOf(shelf.title)
    val menu = LocalCardMenu.current
    val edits = menu?.edits
    // Without a card menu in scope nothing is filtered; otherwise items that edits hides for this
    // place are dropped.
    val shown = if (edits == null) shelf.items else shelf.items.filter { edits.visible(it, place) }
    // A shelf whose items are all hidden draws nothing, not even its title.
    if (shown.isEmpty()) return
    CompositionLocalProvider(LocalPlace provides place) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Txt(shelf.title, size = 17.sp, weight = FontWeight.SemiBold)
            LazyRow(contentPadding = PaddingValues(start = 4.dp, end = 28.dp, top = 6.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                items(shown) { item -> PosterCard(client, server, item, false, Modifier.width(150.dp)) { onItem(item) } }
            }
        }
    }
}

/**
 * Results keep the order of sections, two shelves each, and empty shelves are removed, so if every
 * section is empty the page shows "Rien de neuf".
 */
internal suspend fun loadHome(client: PlexClient, server: ServerEndpoint, sections: List<LibrarySection>): List<Shelf> = coroutineScope {
    // Au plus 4 sections chargées en même temps.
    val gate = Semaphore(4)
    sections.map { section ->
        async(Dispatchers.IO) { gate.withPermit { homeOf(client, server, section) } }
    }.awaitAll().flatten().filter { it.items.isNotEmpty() }
}

/**
 * Les 2 tablettes d’une section : « Continuer à regarder » + « Derniers ajouts » (séries regroupées),
 * tirées de [hubs] ; [limit] borne les derniers ajouts de films.
 */
internal fun homeOf(
    client: PlexClient,
    server: ServerEndpoint,
    section: LibrarySection,
    hubs: List<HubEntry> = runCatching { client.sectionHubs(server, section.key) }.getOrNull().orEmpty(),
    limit: Int = HOME_LIMIT,
): List<Shelf> {
    // Only "show" sections get their additions grouped; others are simply cut to limit.
    val isShow = section.type == "show"
    // A missing hub falls back to a direct request, and a failing request yields an empty list
    // instead of failing the whole load.
    val continueItems = hub(hubs, *CONTINUE_HUBS)?.metadata
        ?: runCatching { client.onDeck(server, section.key) }.getOrDefault(emptyList())
    // The fallback asks for 80 items, more than HOME_LIMIT, so collapsing runs of episodes can
    // still leave up to 24 entries.
    val added = hub(hubs, *ADDED_HUBS)?.metadata
        ?: runCatching { client.recentlyAdded(server, section.key, limit = 80) }.getOrDefault(emptyList())
    return listOf(
        Shelf("${section.title} - Continuer à regarder", continueItems),
        Shelf("${section.title} - Derniers ajouts", if (isShow) groupAdditions(added) else added.take(limit)),
    )
}

/** Mots des hubs « Continuer à regarder » et « Derniers ajouts », dans l'ordre de préférence. */
internal val CONTINUE_HUBS = arrayOf("continue", "ondeck", "inprogress")
internal val ADDED_HUBS = arrayOf("recentlyadded")

// Premier hub dont l'identifiant contient un des mots, dans l'ordre des mots.
internal fun hub(hubs: List<HubEntry>, vararg words: String): HubEntry? {
    // Word order wins over hub order: with hubs "inprogress" then "continue", the word "continue"
    // is tried first, so the second hub is returned.
    for (word in words) {
        hubs.firstOrNull { h -> h.hubIdentifier.contains(word, ignoreCase = true) }?.let { return it }
    }
    return null
}

/** Regroupe les derniers AJOUTS de séries : 5 épisodes ou plus d'un même ajout de saison se
 *  réduisent à leur saison. Les autres éléments restent tels quels. */
internal fun groupAdditions(items: List<Metadata>): List<Metadata> {
    val out = ArrayList<Metadata>()
    var i = 0
    while (i < items.size) {
        val first = items[i]
        var j = i + 1
        // Only an episode with a season key can start a run; anything else advances by one.
        if (first.type == "episode" && first.parentRatingKey.isNotBlank()) {
            // A run is contiguous episodes with the same season and show keys as the first.
            while (j < items.size && items[j].type == "episode" &&
                items[j].parentRatingKey == first.parentRatingKey &&
                items[j].grandparentRatingKey == first.grandparentRatingKey
            ) j++
        }
        val n = j - i
        // Five or more collapse: seven consecutive season-2 episodes become one season with
        // childCount 7, while four stay as four episodes.
        if (n > 4)
            // The season entry is copied from the first episode, using the show's thumb or, if
            // blank, the season's.
            out.add(first.copy(ratingKey = first.parentRatingKey, title = first.parentTitle,
                type = "season", childCount = n, index = first.parentIndex,
                grandparentTitle = first.grandparentTitle, grandparentRatingKey = first.grandparentRatingKey,
                thumb = first.grandparentThumb.ifBlank { first.parentThumb }))
        else
            out.addAll(items.subList(i, j))
        i = j
    }
    // The cap applies after grouping, so it counts collapsed seasons as one entry each.
    return out.take(HOME_LIMIT)
}

/** Cache partagé des rangées Accueil : une entrée est fraîche si sa préférence n'a pas changé
 *  et qu'elle a moins de 15 s. */
private object HomeCache {
    private class Entry(val at: Long, val refresh: Int, val shelves: List<Shelf>)

    /**
     * Shared by every HomePage; entries are replaced but never removed, and stale ones are still
     * returned by shelves so they display while reloading.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    fun shelves(key: String): List<Shelf>? = entries[key]?.shelves

    /**
     * An entry stored with refresh 3 ten seconds ago is fresh for refresh 3; after 15 s, or with
     * refresh 4, it is stale.
     */
    fun fresh(key: String, refresh: Int): Boolean {
        val e = entries[key] ?: return false
        return e.refresh == refresh && System.currentTimeMillis() - e.at < 15_000
    }

    fun put(key: String, refresh: Int, shelves: List<Shelf>) {
        entries[key] = Entry(System.currentTimeMillis(), refresh, shelves)
    }
}
