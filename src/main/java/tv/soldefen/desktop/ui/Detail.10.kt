package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Show detail: cover art with overlaid info, season tabs and the episodes of the selected season. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShowDetail(
    client: PlexClient,
    server: ServerEndpoint,
    showKey: String,
    onBack: () -> Unit,
    onPlay: (Metadata, fromStart: Boolean?) -> Unit,
    onPlayClip: (PlayRequest) -> Unit,
    onOpenEpisode: (Metadata) -> Unit,
) {
    // The opened media (a show or movie), the season list and the episodes of the selected season.
    val show = remember { mutableStateOf<Metadata?>(null) }
    val seasons = remember { mutableStateOf<List<Metadata>>(emptyList()) }
    val onDeck = remember { mutableStateOf<Metadata?>(null) }
    val selectedSeason = remember { mutableStateOf<String?>(null) }
    val episodes = remember { mutableStateOf<List<Metadata>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped after a watched-state change to reload the data.
    val reload = remember { mutableIntStateOf(0) }
    val playFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // Keyed on reload so that bumping reload.intValue re-fetches everything for the same show.
    LaunchedEffect(showKey, reload.intValue) {
        // Clearing show first makes the screen fall back to Loading during a reload.
        show.value = null; error.value = null
        // A failed fetch leaves show null, so the screen stays on Loading; error is not set here.
        show.value = runCatching { client.getDetail(server, showKey) }.getOrNull()
        // Reset only after the fetch, so stale seasons and episodes never pair with the new show.
        seasons.value = emptyList(); onDeck.value = null; selectedSeason.value = null; episodes.value = null
        // Shows get a season list; movies get their play metadata.
        if (show.value?.kind == MediaKind.SHOW) {
            seasons.value = client.listSeasons(server, showKey)
            // Picks the first season that still has unwatched episodes (leafCount 10,
            // viewedLeafCount 10 is skipped). If all are watched it falls back to the first
            // season, and it is null when there are no seasons.
            selectedSeason.value = seasons.value.firstOrNull { it.leafCount > it.viewedLeafCount }?.ratingKey
                ?: seasons.value.firstOrNull()?.ratingKey
        }
        if (show.value?.kind == MediaKind.MOVIE) {
            // For a movie the movie itself is the play target.
            onDeck.value = show.value
        } else {
            // Resume from the show's most-recently played episode.
            onDeck.value = client.getRecentEpisodes(server).find { it.grandparentRatingKey == showKey }
            scope.launch {
                // Loads the on-deck episode's season. This is null when nothing is on deck, which
                // leaves the episode list to the season effect.
                episodes.value = onDeck.value?.parentRatingKey?.let {
                    client.listEpisodes(server, showKey, it)
                }
            }
        }
    }
    // Only show the loaded episodes once they belong to the currently selected season.
    val displayedEpisodes = episodes.value?.takeIf { it.firstOrNull()?.parentRatingKey == selectedSeason.value }

    // Reruns whenever the selected season or the season list changes, replacing episodes with up
    // to 200 entries of that season.
    LaunchedEffect(selectedSeason.value, seasons.value) {
        if (show.value?.kind == MediaKind.SHOW) {
            // "none { … } == false" holds when at least one season has this key. An unknown or
            // null key sets episodes to null.
            episodes.value = selectedSeason.value?.takeIf { seon ->
                seasons.value.none { it.ratingKey == seon } == false
            }?.let { seasonKey ->
                client.listEpisodes(server, showKey, seasonKey, skip = 0, limit = 200)
            }
        }
    }

    // Preview sees key events before the focused children. Returning true consumes the key.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent { if (handleGlobalShortcut(it, onBack)) true else false }) {
        val currentShow = show.value
        when {
            currentShow == null -> Loading()
            else -> Column(Modifier.fillMaxSize()) {
                // Top bar overlaid on the cover art.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    CoverArt(server, currentShow)
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(gradientScrim())
                            .padding(horizontal = 32.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("← Retour", color = Cream, modifier = Modifier.clickable { onBack() })
                        MetaLine(currentShow)
                        SynopsisFade(currentShow.summary)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Resume the on-deck episode; otherwise play the first loaded episode
                            // from the start.
                            val deck = onDeck.value
                            if (deck != null) {
                                // The 30 s threshold decides both the label and fromStart. An
                                // offset of 12_000 ms shows "Lecture S2 E5" and restarts, while
                                // 45_000 ms shows "Reprendre" and resumes.
                                val positioned = deck.viewOffset >= 30_000L
                                val suffix = " S${deck.parentIndex} E${deck.index}"
                                val playLabel = if (positioned) "▶  Reprendre$suffix"
                                    else "▶  Lecture$suffix"
                                Btn(playLabel, Modifier.focusRequester(playFocus), isPrimary = true) {
                                    onPlay(deck, deck.viewOffset < 30_000L)
                                }
                            } else {
                                Btn("▶  Lecture", Modifier.focusRequester(playFocus),
                                    isPrimary = true, enabled = !episodes.value.isNullOrEmpty()) {
                                    episodes.value?.firstOrNull()?.let { onPlay(it, true) }
                                }
                            }
                            // Bande-annonce
                            TrailerButton(
                                client = client,
                                server = server,
                                meta = currentShow,
                                onPlayClip = onPlayClip,
                            )
                            // "Marquer la saison vue / non vue" for the selected season; the label
                            // flips with the season's watched state.
                            val selKey = selectedSeason.value
                            (seasons.value.firstOrNull { it.ratingKey == selKey })?.let { season ->
                                val watched = season.leafCount > 0 && season.viewedLeafCount >= season.leafCount
                                // The season counts as watched only with leafCount > 0, so an
                                // empty season always offers "Marquer la saison vue".
                                val cMenu = LocalCardMenu.current
                                val edits = cMenu?.edits
                                Btn(
                                    label = if (watched) "Saison non vue" else "Marquer la saison vue",
                                    onClick = {
                                        scope.launch {
                                            // Failures are swallowed, and reload is bumped either
                                            // way, so the screen refetches the server's actual
                                            // state.
                                            runCatching {
                                                if (watched) client.markSeasonUnwatched(server, season.ratingKey, edits)
                                                else client.markSeasonWatched(server, season.ratingKey, edits)
                                            }
                                            reload.intValue++
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                // Season tabs (for shows).
                if (currentShow.kind == MediaKind.SHOW) {
                    if (seasons.value.isNotEmpty()) {
                        LazyRow(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            contentPadding = PaddingValues(horizontal = 32.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            items(seasons.value) { s ->
                                val sel = s.ratingKey == selectedSeason.value
                                // Changing selectedSeason triggers the season effect to load that
                                // season's episodes.
                                ChipButton(s.title, sel, Modifier) { selectedSeason.value = s.ratingKey }
                            }
                        }
                    }
                }
                // Error banner.
                error.value?.let {
                    Text(it, color = Rose, modifier = Modifier.padding(horizontal = 32.dp, vertical = 6.dp))
                }
                // Episode list: a row per episode of the selected season under the season tabs.
                if (currentShow.kind == MediaKind.SHOW) {
                    val eps = displayedEpisodes
                    // eps is non-null only when the loaded episodes belong to the selected season.
                    // While another season is loading, nothing is shown.
                    if (eps != null && eps.isNotEmpty()) {
                        val epMenu = LocalCardMenu.current
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                            contentPadding = PaddingValues(horizontal = 32.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keying by ratingKey keeps row state attached to the same episode
                            // across reloads.
                            items(eps, key = { it.ratingKey }) { ep ->
                                EpisodeRow(
                                    client = client,
                                    server = server,
                                    episode = ep,
                                    onPlay = { onPlay(ep, null) },
                                    onDetail = { onOpenEpisode(ep) },
                                    onWatched = { watched ->
                                        scope.launch {
                                            // Cancellation is rethrown so the coroutine still
                                            // stops. Other failures are ignored, and the reload
                                            // below refreshes the shown state.
                                            try {
                                                if (watched) {
                                                    client.markEpisodeWatched(server, ep.ratingKey, epMenu?.edits)
                                                } else {
                                                    client.markEpisodeUnwatched(server, ep.ratingKey, epMenu?.edits)
                                                }
                                            } catch (e: CancellationException) { throw e } catch (_: Exception) {}
                                            reload.intValue++
                                        }
                                    },
                                )
                            }
                        }
                    } else if (episodes.value != null && episodes.value!!.isEmpty()) {
                        // Shown only when a load returned an empty list, not while episodes is
                        // still null.
                        Text("Aucun épisode pour cette saison",
                            Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
                            color = Cream, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/** Cover art backdrop filling the upper area. */
@Composable
private fun CoverArt(server: ServerEndpoint, meta: Metadata) {
    // Art is preferred over thumb. With both null the model is null and no image loads.
    val thumb = meta.artPath ?: meta.thumbPath
    AsyncImage(
        model = thumb?.let { posterUrl(server, it) },
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize(),
    )
}

/** Year · rating · content rating · duration · genres · director. */
@Composable
private fun MetaLine(meta: Metadata) {
    val pieces = buildList {
        meta.year?.let { add("$it") }
        // Always added, with one decimal, so 8 shows as "★ 8.0". The decimal separator follows the
        // default locale.
        add("★ ${"%.1f".format(meta.rating)}")
        meta.contentRating?.let { add(it) }
        // Always added, even when other fields are missing.
        add(durationHuman(meta.durationMs))
        // ["Drame", "Crime"] becomes "Drame · Crime", using the same separator as the outer join.
        if (!meta.genres.isNullOrEmpty()) add(meta.genres.joinToString(" · "))
        if (!meta.directors.isNullOrEmpty()) add("Réalisation ${meta.directors.joinToString(" · ")}")
    }
    Text(pieces.joinToString(" · "), color = Cream)
}

/** Synopsis limited to a few lines. */
@Composable
private fun SynopsisFade(summary: String?) {
    // A null or blank summary renders nothing.
    if (summary.isNullOrBlank()) return
    // Capped at 5 lines and 60% width so the synopsis leaves the art visible.
    Text(summary, color = Cream, maxLines = 5, modifier = Modifier.fillMaxWidth(0.6f))
}

/**
 * Fades from 85% to 55% opaque on the left to transparent on the right, so text stays readable
 * over the art.
 */
@Composable
private fun gradientScrim() = Brush.horizontalGradient(
    colors = listOf(BgDeep.copy(alpha = 0.85f), BgDeep.copy(alpha = 0.55f), androidx.compose.ui.graphics.Color.Transparent),
)

/** A season tab chip. */
@Composable
private fun ChipButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // focusable makes chips reachable by keyboard focus as well as by click.
    Box(
        modifier = modifier
            .focusable()
            .clickable { onClick() }
            .background(if (selected) Red else Bg)
            .border(1.dp, if (selected) Red else Stone, RectangleShape)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Black text contrasts with the red background of the selected chip.
        Text(label, color = if (selected) androidx.compose.ui.graphics.Color.Black else Cream)
    }
}
