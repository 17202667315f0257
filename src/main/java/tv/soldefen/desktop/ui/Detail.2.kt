package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.player.ThemeMusic
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Détail d'une série : poster, infos, saisons et épisodes. */
@Composable
fun ShowDetail(
    client: PlexClient,
    server: ServerEndpoint,
    showKey: String,
    seasonKey: String?,
    refresh: Int,
    onPlay: (Metadata, resume: Boolean) -> Unit,
    onOpenEpisode: (Metadata) -> Unit,
    onPlayClip: (PlayRequest) -> Unit,
) {
    // Keyed on showKey, so opening another show resets all of this state instead of briefly
    // showing the previous show's data.
    var show by remember(showKey) { mutableStateOf<Metadata?>(null) }
    var seasons by remember(showKey) { mutableStateOf<List<Metadata>>(emptyList()) }
    var onDeck by remember(showKey) { mutableStateOf<Metadata?>(null) }
    var selectedSeason by remember(showKey) { mutableStateOf(seasonKey) }
    // null = chargement ; liste (éventuellement vide) = épisodes chargés.
    var episodes by remember(showKey) { mutableStateOf<List<Metadata>?>(null) }
    var loadError by remember(showKey) { mutableStateOf("") }
    // Not keyed on showKey. Bumping it re-runs both loading effects below, so the show and the
    // current season's episodes are fetched again.
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val focusPlay = remember { FocusRequester() }
    // Vidéo d'ambiance diffusée en fond du détail.
    var videoUrl by remember(showKey) { mutableStateOf<String?>(null) }
    // Resolved off the main thread once per show. It stays null until resolved, and the backdrop
    // uses the still images in the meantime.
    LaunchedEffect(showKey) { videoUrl = withContext(Dispatchers.IO) { resolveVideoUrl(client, server, showKey) } }

    // Chargement série + saisons + "à voir"
    LaunchedEffect(showKey, refresh, reload) {
        // The coroutineScope wrapper keeps any coroutines started by the load inside this call, so
        // their failure reaches runCatching here.
        runCatching { coroutineScope { loadShowDetails(client, server, showKey) } }
            .onSuccess { (s, saisons, deck) ->
                show = s
                seasons = saisons
                onDeck = deck
                val current = selectedSeason
                // A season that is already selected is kept while it still exists. Otherwise the
                // on-deck episode's season is chosen if it is listed, then the first season with
                // index above 0, then the first season of any index.
                if (current == null || saisons.none { it.ratingKey == current }) {
                    selectedSeason = deck?.parentRatingKey?.takeIf { k -> saisons.any { it.ratingKey == k } }
                        ?: saisons.firstOrNull { it.index > 0 }?.ratingKey ?: saisons.firstOrNull()?.ratingKey
                }
                // A successful call can still return no show. Setting the message replaces
                // "Chargement…" with an error instead of loading forever.
                if (s == null) loadError = "Série introuvable sur le serveur."
            }
            .onFailure { Log.e("Série $showKey", it); loadError = "Impossible de charger la série." }
    }
    // Chargement des épisodes de la saison choisie
    LaunchedEffect(selectedSeason, refresh, reload) {
        // With no season selected, episodes stay null and the episode area keeps showing the
        // loading text.
        val key = selectedSeason ?: return@LaunchedEffect
        // A failed load becomes an empty list, so the screen shows "Aucun épisode." rather than a
        // loading state that never ends.
        runCatching { withContext(Dispatchers.IO) { loadSeasonEpisodes(client, server, key) } }
            .onSuccess { episodes = it }
            .onFailure { Log.e("Saison $key", it); episodes = emptyList() }
    }
    val s = show
    // Early return: the focus, theme and layout code below only runs once a show is present.
    if (s == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val msg = loadError
            Txt(msg.ifBlank { "Chargement…" }, color = if (msg.isBlank()) Accent else Danger, size = 16.sp)
        }
        return
    }
    // Focus sur "Lecture" une fois l'écran posé.
    LaunchedEffect(s.ratingKey) { delay(150); runCatching { focusPlay.requestFocus() } }

    // Musique du thème de la série.
    LaunchedEffect(s.ratingKey, s.theme) {
        // Trimming the trailing '/' from the server URI avoids a doubled slash when the theme path
        // starts with one.
        if (s.theme.isNotBlank()) ThemeMusic.play(server.uri.trimEnd('/') + s.theme, server.accessToken)
    }
    // Stops the theme when the screen leaves composition or the show changes.
    DisposableEffect(s.ratingKey) {
        onDispose { ThemeMusic.stop() }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Backdrop(
            sources = client.wideSources(server, s.art, 1280, 720),
            videoUrl = videoUrl,
            token = server.accessToken,
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 36.dp, top = 30.dp, end = 36.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                RemoteImage(
                    sources = client.thumbSources(server, s.thumb),
                    contentDescription = s.title,
                    modifier = Modifier.width(200.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)),
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Txt(s.title, size = 34.sp, weight = FontWeight.Bold)
                    Txt(
                        listOfNotNull(
                            s.year?.takeIf { it > 0 }?.toString(),
                            seasons.count { it.index > 0 }.takeIf { it > 0 }
                                ?.let { if (it > 1) "$it saisons" else "1 saison" },
                            s.leafCount?.takeIf { it > 0 }?.let { "$it épisodes" },
                            s.contentRating?.takeIf { it.isNotBlank() },
                        ).joinToString(" · "),
                        color = Muted, fontSize = 15.sp,
                    )
                    genres(s).takeIf { it.isNotBlank() }?.let { Txt(it, color = Accent, size = 14.sp) }
                    ratings(s).takeIf { it.isNotBlank() }?.let { Txt(it, color = Signal, size = 14.sp) }
                    PlexiStarsLine(s)
                    s.summary.takeIf { it.isNotBlank() }?.let {
                        Txt(it, color = Paper, size = 15.sp, modifier = Modifier.widthIn(lines = 900.dp), lines = 6)
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // "À voir" : lancer l'épisode suivant et le sélectionner dans la liste des épisodes.
                        Btn("Lecture", auto = true, modifier = Modifier.focusRequester(focusPlay).albumFocusReveal()) {
                            // Playing on-deck also moves the list to that episode's season.
                            // Clearing episodes shows the loading text until the reload triggered
                            // below refills it.
                            val deck = onDeck
                            if (deck != null) {
                                onPlay(deck, true)
                                selectedSeason = deck.parentRatingKey
                                episodes = null
                                scope.launch {
                                    reload++
                                    refocusCard(deck.ratingKey)
                                    CardMenu.resume.value = deck
                                    CardMenu.openGen.value++
                                }
                            } else {
                                // Aucun épisode "à voir" (série entière vue) : recommencer l'intégrale.
                                val integrale = buildQueue(episodes.orEmpty(), null)
                                // If the queue does not start on an Item, the button does nothing.
                                onPlayClip((integrale.startAt as? PlayRequest.Item ?: return@Btn).copy(queue = integrale))
                            }
                        }
                        // Only shown when there is an on-deck episode.
                        onDeck?.let { Btn("Lire le prochain", icon = Icons.Filled.PlayArrow) { onPlayClip(it.toPlayRequest(client, server)) } }
                        Btn("Lire la série entière", icon = Icons.Filled.PlayArrow, icon2 = true) {
                            onPlayClip(PlayRequest.Item(show = s))
                        }
                        (episodes as? List<Metadata>)?.find { it.tag("Trailer").isNotEmpty() }?.let { trailer ->
                            Btn("Bande-annonce", icon = Icons.Filled.PlayArrow) { onPlayClip(PlayRequest.Item(trailer, s, trailer = true)) }
                        }
                    }
                }
            }
            // Saisons
            if (seasons.size > 1) {
                LazyRow(contentPadding = PaddingValues(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Items are keyed by ratingKey, so each button keeps its identity when the
                    // list is reloaded.
                    items(seasons, key = { it.ratingKey }) { season ->
                        Btn(season.title, selected = selectedSeason == season.ratingKey) {
                            selectedSeason = season.ratingKey
                        }
                    }
                }
            }
            // Épisodes
            val eps0 = episodes
            if (eps0 == null) {
                Txt("Chargement des épisodes…", color = Accent, size = 15.sp)
            } else if (eps0.isEmpty()) {
                Txt("Aucun épisode.", color = Muted, size = 15.sp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val em = LocalCardMenu.current
                    // Les épisodes supprimés localement sont masqués, les autres affichés avec leurs retouches.
                    val visible = eps0.filterNot { em?.edits?.isDeleted(it.ratingKey) ?: false }
                    visible.forEach { ep0 ->
                        val ep = em?.edits?.apply(ep0) ?: ep0
                        MenuArea({ em?.entries(ep, Place.EPISODES) ?: emptyList() }) {
                            EpisodeRow(client, server, ep, onClick = {
                                em?.rememberReturn(ep, Place.EPISODES)
                                onOpenEpisode(ep)
                            }, onPlay = {
                                // Bouton Lecture : lecture directe de l'épisode.
                                onPlay(it, true)
                            }, onResume = {
                                // Action "Reprendre" du menu de l'item.
                                val ep = it
                                scope.launch {
                                    // Same sequence as the "Lecture" button: reload, refocus the
                                    // card, then bump openGen so the resume menu opens again for
                                    // this episode.
                                    reload++
                                    refocusCard(ep.ratingKey)
                                    CardMenu.resume.value = ep
                                    CardMenu.openGen.value++
                                }
                            }, onMenu = { em?.open(ep, Place.EPISODES) })
                        }
                    }
                }
            }
        }
    }
}
