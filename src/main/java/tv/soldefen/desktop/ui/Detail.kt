/*
 * Builds the detail screens for a single title (a film or an episode) and for a series. Metadata
 * is loaded from the Plex server on the IO dispatcher and drawn over a layered backdrop of art, an
 * optional background video and gradient shades. MovieDetail and ShowDetail keep their loaded data
 * in remembered state keyed on the title key. They rerun their loading effects when `refresh` or a
 * local reload counter changes, and show a loading or error text until the metadata exists.
 * Playback picks (version, resolution, audio, subtitles) live in one Choices state: the option
 * buttons open a dialog by setting a picker string, and the pick handlers rewrite Choices before
 * onPlay reads it. Trailer lookup flows from TrailerButton through startTrailerLoad and
 * runTrailerLookup, which play a single result directly or offer a dialog when there are several.
 */
package tv.soldefen.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.player.AudioOption
import tv.soldefen.desktop.player.Choices
import tv.soldefen.desktop.player.ClipKind
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.player.SubOption
import tv.soldefen.desktop.player.ThemeMusic
import tv.soldefen.desktop.player.Tracks
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Fiche d'un film ou d'un épisode : fond animé, affiche, infos, actions de lecture, choix de
 * version et de pistes, distribution.
 */
@Composable
fun MovieDetail(
    client: PlexClient,
    server: ServerEndpoint,
    ratingKey: String,
    refresh: Int,
    onPlay: (Metadata, Boolean, Choices) -> Unit,
    onOpenShow: (String, String?) -> Unit,
    onPlayClip: (PlayRequest) -> Unit,
) {
    // Keyed on ratingKey, so opening another title resets meta to null and the screen falls back
    // to the loading text until the new fetch lands.
    var meta by remember(ratingKey) { mutableStateOf<Metadata?>(null) }
    var error by remember(ratingKey) { mutableStateOf("") }
    // Not keyed on ratingKey. MovieActionButtons receives the same state object, and any new value
    // restarts the metadata effect below because `reload` is one of its keys.
    val reloadState = remember { mutableIntStateOf(0) }
    val reload by reloadState
    val scope = rememberCoroutineScope()
    val playFocus = remember { FocusRequester() }
    // Starts as null, which Backdrop treats as "no video". It is filled at most once per ratingKey
    // by the effect below.
    var videoUrl by remember(ratingKey) { mutableStateOf<String?>(null) }

    // Background video: the title's own one, or for an episode the show's.
    LaunchedEffect(ratingKey) {
        // The title's own URL wins. The episode fallback is only tried when this returns null.
        val own = withContext(Dispatchers.IO) { ownBackgroundUrl(client, server, ratingKey) }
        if (own != null) {
            videoUrl = own
            return@LaunchedEffect
        }
        // Suspends until the metadata effect below publishes a non-null Metadata. If the server
        // returns null, this waits until the effect is cancelled by a new ratingKey or by leaving
        // the screen.
        val loaded = snapshotFlow { meta }.filterNotNull().first()
        if (loaded.type == "episode" && loaded.grandparentRatingKey.isNotBlank()) {
            videoUrl = withContext(Dispatchers.IO) {
                episodeShowBackgroundUrl(client, server, loaded)
            }
        }
    }

    // Keyed on refresh and reload as well, so a parent refresh or a watched toggle refetches the
    // same title without resetting meta to null first.
    LaunchedEffect(ratingKey, refresh, reload) {
        runCatching { withContext(Dispatchers.IO) { client.metadata(server, ratingKey) } }
            .onSuccess {
                meta = it
                // A null result stores null and sets the message, so the loading box shows the
                // error in the Danger colour instead of "Chargement…".
                if (it == null) {
                    error = "Titre introuvable sur le serveur."
                }
            }
            .onFailure {
                // A failure does not touch meta: an already loaded fiche stays on screen, and the
                // error text only appears while meta is still null.
                Log.e("Fiche $ratingKey", it)
                error = "Impossible de charger la fiche."
            }
    }

    // Copied into a local so the smart cast to non-null holds for the rest of the composition.
    // Every effect and state below is only composed once metadata exists.
    val m = meta
    if (m == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Txt(
                error.ifBlank { "Chargement\u2026" },
                color = if (error.isBlank()) Accent else Danger,
                size = 16.sp,
            )
        }
        return
    }

    // Waits 150 ms so the play button has been laid out and attached to playFocus. runCatching
    // absorbs the exception requestFocus raises when the requester is not attached yet.
    LaunchedEffect(m.ratingKey) {
        delay(150)
        runCatching { playFocus.requestFocus() }
    }
    val episode = m.type == "episode"
    // The theme path is relative, so it is joined to the server URI with any trailing slash
    // removed and played with the server token.
    LaunchedEffect(m.ratingKey) {
        if (m.theme.isNotBlank()) {
            ThemeMusic.play(server.uri.trimEnd('/') + m.theme, server.accessToken)
        }
    }
    DisposableEffect(m.ratingKey) {
        ThemeMusicDisposer(m)
    }
    // Keyed on m.ratingKey, so the picks start again from Tracks.defaults for each title but
    // survive metadata reloads of the same title.
    val choiceState = remember(m.ratingKey) { mutableStateOf(Tracks.defaults(m)) }
    val choices by choiceState
    val pickerState = remember(m.ratingKey) { mutableStateOf("") }
    var picker by pickerState
    // Null when mediaIndex is out of range; audios, subs and the version button all work from this
    // one media entry.
    val media = m.media.getOrNull(choices.mediaIndex)
    val audios = Tracks.audios(media)
    val subs = Tracks.subtitles(media)

    Box(Modifier.fillMaxSize()) {
        // Falls back to the show's art when the title has none, which covers episodes without
        // their own backdrop.
        Backdrop(
            client.wideSources(server, m.art.ifBlank { m.grandparentArt }, 1280, 720),
            videoUrl,
            clipToken(server, videoUrl),
        )
        Row(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 36.dp, top = 30.dp, end = 36.dp, bottom = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // For an episode the show's portrait poster is used, falling back to the episode thumb
            // when the show has none.
            RemoteImage(
                client.thumbSources(server, if (episode) m.grandparentThumb.ifBlank { m.thumb } else m.thumb),
                m.title,
                Modifier.width(250.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (episode) {
                    Txt(m.grandparentTitle, size = 32.sp, weight = FontWeight.Bold)
                    Txt(
                        "Saison ${m.parentIndex} \u00b7 \u00c9pisode ${m.index} \u00b7 ${m.title}",
                        color = Paper,
                        size = 19.sp,
                        weight = FontWeight.SemiBold,
                    )
                } else {
                    Txt(m.title, size = 34.sp, weight = FontWeight.Bold)
                }
                Txt(m.facts(), color = Muted, size = 15.sp)
                // Empty strings from these helpers mean no data, so the line is skipped entirely
                // rather than drawn blank.
                m.genres().takeIf { it.isNotBlank() }?.let { Txt(it, color = Accent, size = 14.sp) }
                m.ratings().takeIf { it.isNotBlank() }?.let { Txt(it, color = Signal, size = 14.sp) }
                PlexiStarsLine(m)
                if (m.tagline.isNotBlank()) {
                    Txt(m.tagline, color = Paper.copy(alpha = 0.8f), size = 15.sp, weight = FontWeight.Medium)
                }
                if (m.summary.isNotBlank()) {
                    Txt(m.summary, Modifier.widthIn(max = 900.dp), Paper, 15.sp)
                }
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MovieActionButtons(
                        m, playFocus, onPlay, choiceState, scope, client, server, episode,
                        onPlayClip, onOpenShow, reloadState,
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    DetailOptionButtons(m, media, pickerState, audios, subs, choiceState)
                }
                // A height above 0 means a reduced resolution was picked; 0 stands for the
                // original file and needs no warning.
                if (choices.height > 0) {
                    Txt(
                        "R\u00e9solution r\u00e9duite : le serveur convertit le film pendant la lecture.",
                        color = Signal,
                        size = 13.sp,
                    )
                }
                // mediaFacts returns null when nothing is known about the file, so no "Fichier :"
                // line is drawn.
                m.mediaFacts()?.let { Txt(it, color = Muted, size = 13.sp) }
                m.people().takeIf { it.isNotBlank() }?.let { Txt(it, color = Muted, size = 13.sp) }
                if (m.role.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Txt("Distribution", size = 17.sp, weight = FontWeight.SemiBold)
                    // At most the first 20 roles are passed to the cast row.
                    CastRow(client, server, m.role.take(20))
                }
            }
        }
        // The picker string selects which dialog is open. Each dialog's cancel sets it back to "",
        // and each pick handler clears it before applying the choice.
        when (picker) {
            "version" -> {
                // Pairs of (index in m.media, media). The pick handler hands the first element to
                // Tracks.forVersion as the new mediaIndex.
                val versions = Tracks.versions(m)
                ChoiceDialog(
                    "Version",
                    versions.map { Tracks.versionLabel(it.second) },
                    versions.indexOfFirst { it.first == choices.mediaIndex },
                    { index ->
                        // Picking a version keeps the audio language and the subtitle picks
                        // (Tracks.forVersion) but starts again from the original resolution.
                        onVersionPick(versions, pickerState, m, choiceState, index)
                    },
                    { picker = "" },
                )
            }
            "resolution" -> {
                // The dialog labels follow this list: 0 is shown as the original direct play, and
                // any other height as a server conversion.
                val heights = Tracks.heights(media)
                ChoiceDialog(
                    "R\u00e9solution",
                    heights.map {
                        if (it == 0) "Originale (lecture directe)"
                        else Tracks.heightLabel(it) + " (conversion par le serveur)"
                    },
                    heights.indexOf(choices.height),
                    { index ->
                        onHeightPick(heights, pickerState, choiceState, index)
                    },
                    { picker = "" },
                )
            }
            "audio" -> {
                // The highlighted row is the audio whose id equals choices.audioId, or none when
                // indexOfFirst gives -1.
                ChoiceDialog(
                    "Audio",
                    audios.map { it.label },
                    audios.indexOfFirst { it.id == choices.audioId },
                    { index ->
                        onAudioPick(audios, pickerState, choiceState, index)
                    },
                    { picker = "" },
                )
            }
            "sub" -> {
                // Example: subId 0 highlights "Sans". A subId matching subs[2] highlights entry 3.
                // An id not found gives -1 + 1 = 0, so "Sans" is highlighted.
                ChoiceDialog(
                    "Sous-titres",
                    listOf("Sans") + subs.map { it.label },
                    // Entry 0 is "Sans", so subtitle indexes are shifted by one.
                    if (choices.subId != 0) subs.indexOfFirst { it.id == choices.subId } + 1 else 0,
                    { index ->
                        onSubPick(subs, pickerState, choiceState, index)
                    },
                    { picker = "" },
                )
            }
        }
    }
}

// Layers the backdrop art, the background video on the right and the gradient shades;
// the art fades out once the video is shown.
@Composable
private fun Backdrop(sources: List<String>, videoUrl: String?, token: String) {
    // Keyed on videoUrl, so a new URL hides the video flag again and the art fades back in until
    // BackgroundVideo reports it is showing.
    var videoShown by remember(videoUrl) { mutableStateOf(false) }
    // Animates between fully visible art (1) and hidden art (0) over 900 ms whenever the video
    // flag flips.
    val artAlpha by animateFloatAsState(if (videoShown) 0f else 1f, tween(900))
    Box(Modifier.fillMaxSize()) {
        // The image is dropped from composition once the fade is below 0.01, so hidden art is no
        // longer loaded or drawn.
        if (sources.isNotEmpty() && artAlpha > 0.01f) {
            RemoteImage(sources, placeholder = "", modifier = Modifier.fillMaxSize().alpha(artAlpha))
        }
        // The video occupies the right-hand 62 % of the screen, aligned to the end edge. Its
        // callback sets videoShown, which drives the art fade above.
        Box(Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.62f).fillMaxSize()) {
            BackgroundVideo(videoUrl, token, modifier = Modifier.fillMaxSize()) { videoShown = it }
            if (videoShown) {
                // A shade over the left 20 % of the video box blends its hard left edge into the
                // background colour. It is only drawn while the video is visible.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth(0.20f)
                        .fillMaxSize()
                        .background(Brush.horizontalGradient(listOf(Ink, Ink.copy(alpha = 0.6f), Color.Transparent))),
                )
            }
        }
        // A horizontal shade that is nearly opaque on the left, where the text column sits, and
        // lighter towards the right.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Ink, 0.36f to Ink.copy(alpha = 0.94f), 0.55f to Ink.copy(alpha = 0.6f),
                    0.8f to Ink.copy(alpha = 0.25f), 1f to Ink.copy(alpha = 0.3f),
                ),
            ),
        )
        // A vertical shade that darkens the top and fully blends the bottom into Ink, leaving the
        // middle of the picture clear.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Ink.copy(alpha = 0.72f), 0.18f to Color.Transparent,
                    0.72f to Color.Transparent, 1f to Ink,
                ),
            ),
        )
    }
}

/**
 * Shows a horizontal list of cast members. The open actor is held here so the dialog is drawn
 * outside the lazy row and closes by resetting the state to null.
 */
@Composable
private fun CastRow(client: PlexClient, server: ServerEndpoint, roles: List<RoleItem>) {
    // Which actor the user opened; null = dialog closed.
    val openActor = remember { mutableStateOf<RoleItem?>(null) }
    // Only one actor dialog can be open at a time, because it is driven by this single nullable
    // state.
    openActor.value?.let { a ->
        ActorDialog(client, server, a) { openActor.value = null }
    }
    // The items get the same openActor state, which is how selecting a cast member opens the
    // dialog above.
    LazyRow(contentPadding = PaddingValues(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        castRowContent(roles, openActor, client, server)
    }
}

/**
 * Looks for a background clip among the title's extras and turns it into a playable URL. Any
 * exception during the lookup yields null instead of propagating.
 */
internal fun backgroundUrl(client: PlexClient, server: ServerEndpoint, ratingKey: String): String? = runCatching {
    val clip = backgroundClip(client.extras(server, ratingKey)) ?: return@runCatching null
    // Extras can arrive without media entries; the full metadata is then fetched, keeping the
    // light entry if that fetch returns null.
    val full = if (clip.media.isEmpty()) client.metadata(server, clip.ratingKey) ?: clip else clip
    clipUrl(server, full)
}.getOrNull()

/** Année, durée, classification et mention « vu », séparées par « · ». */
private fun Metadata.facts(): String = listOfNotNull(
    year.takeIf { it > 0 }?.toString(),
    duration.takeIf { it > 0 }?.clock(),
    contentRating.takeIf { it.isNotBlank() },
    if (viewCount > 0 && viewOffset == 0L) "vu" else null,
).joinToString(" · ")

/** Durée en « h:mm:ss » ([clock]). */
private fun Long.clock(): String = clock(this)

/**
 * Keeps at most 5 non-blank genre tags, joined with " · ", for example "Drame · Thriller".
 */
private fun Metadata.genres(): String = genre.map { it.tag }.filter { it.isNotBlank() }.take(5).joinToString(" · ")

/**
 * Each score is printed with one decimal using the French locale. For example 7.4 and 8.1 give
 * "Critiques 7,4/10 · Public 8,1/10", and a score of 0 is left out.
 */
private fun Metadata.ratings(): String = listOfNotNull(
    rating.takeIf { it > 0f }?.let { "Critiques ${"%.1f".format(Locale.FRANCE, it)}/10" },
    audienceRating.takeIf { it > 0f }?.let { "Public ${"%.1f".format(Locale.FRANCE, it)}/10" },
).joinToString(" · ")

/**
 * Up to 3 directors and 3 writers. The two groups are separated by three spaces, and a group with
 * no named person is omitted.
 */
private fun Metadata.people(): String = listOfNotNull(
    director.map { it.tag }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
        ?.let { "Réalisation : ${it.take(3).joinToString(", ")}" },
    writer.map { it.tag }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
        ?.let { "Scénario : ${it.take(3).joinToString(", ")}" },
).joinToString("   ")

/** Résumé du meilleur fichier : résolution, codec vidéo, HDR, audio et langues audio. */
private fun Metadata.mediaFacts(): String? {
    // Picks the best file by resolution height, then bitrate, then width. A "4k" entry (2160)
    // beats "1080" whatever their bitrates, and bitrate only breaks ties of equal height.
    val best = media.maxWithOrNull(compareBy({ it.videoResolution.resHeight() }, { it.bitrate }, { it.width }))
        ?: return null
    val streams = best.part.flatMap { it.stream }
    // 1 = vidéo, 2 = audio
    val video = streams.firstOrNull { it.streamType == 1 }
    // Dolby Vision is checked first, so a stream with both a Dolby Vision flag and a PQ transfer
    // curve is reported as Dolby Vision.
    val hdr = when {
        video == null -> null
        video.doviPresent -> "Dolby Vision"
        video.colorTrc.equals("smpte2084", true) -> "HDR10"
        video.colorTrc.equals("arib-std-b67", true) -> "HLG"
        else -> null
    }
    // Example: "1080" becomes "1080p", "4k" becomes "4K", and a non-numeric value such as "sd"
    // becomes "SD".
    val resolution = when (val r = best.videoResolution.lowercase()) {
        "" -> null
        "4k" -> "4K"
        else -> if (r.all { it.isDigit() }) "${r}p" else r.uppercase()
    }
    // The selected audio stream is preferred; otherwise the first audio stream of the file is
    // described.
    val audio = streams.firstOrNull { it.streamType == 2 && it.selected }
        ?: streams.firstOrNull { it.streamType == 2 }
    // Uses the language name, or the code when the name is blank, and keeps at most 4 distinct
    // values in stream order.
    val languages = streams.filter { it.streamType == 2 }
        .mapNotNull { it.language.ifBlank { it.languageCode }.takeIf { l -> l.isNotBlank() } }
        .distinct().take(4)
    // Any missing part is skipped. A full line reads like "Fichier : 4K · HEVC · HDR10 · EAC3 5.1
    // · Français, English".
    val parts = listOfNotNull(
        resolution,
        best.videoCodec.uppercase().ifBlank { null },
        hdr,
        audio?.let { a -> listOf(a.codec.uppercase(), channels(a.channels)).filter { s -> s.isNotBlank() }.joinToString(" ") },
        languages.takeIf { it.isNotEmpty() }?.joinToString(", "),
    )
    // Returns null rather than a bare "Fichier : " when no part could be built.
    return if (parts.isEmpty()) null else "Fichier : " + parts.joinToString(" · ")
}

/**
 * Numeric strings parse directly ("720" gives 720). Anything else that is not "4k", such as "sd",
 * ranks as 0.
 */
private fun String.resHeight(): Int = when (lowercase()) {
    "4k" -> 2160
    "" -> 0
    else -> lowercase().toIntOrNull() ?: 0
}

/** Libellé d'un nombre de canaux audio (vide pour 0). */
private fun channels(n: Int): String = when (n) {
    // Zero channels yields an empty label, which mediaFacts filters out so no stray space is left
    // after the codec.
    0 -> ""
    1 -> "mono"
    2 -> "stéréo"
    // Counts without a named layout fall through to the last branch, so 3 becomes "3 canaux".
    6 -> "5.1"
    8 -> "7.1"
    else -> "$n canaux"
}

/**
 * Bouton « Bande-annonce » du détail. Au clic : cherche les bandes-annonces ([findTrailers]) ;
 * s'il y en a plusieurs, ouvre une modale de choix, sinon affiche un message sous le bouton.
 * L'état est local au composable et repart de zéro quand la fiche change (`meta.ratingKey`).
 */
@Composable
fun TrailerButton(
    client: PlexClient, server: ServerEndpoint, meta: Metadata,
    onPlayClip: (PlayRequest) -> Unit,
) {
    // Tied to this composable, so a lookup still running is cancelled when the button leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Null means no choice dialog. runTrailerLookup fills it only when more than one trailer is
    // found.
    val options = remember(meta.ratingKey) { mutableStateOf<List<Metadata>?>(null) }
    // Demande de la bande-annonce en cours.
    val busy = remember(meta.ratingKey) { mutableStateOf(false) }
    // Retour utilisateur sous le bouton.
    val notice = remember(meta.ratingKey) { mutableStateOf("") }
    // Read once here so the notice line below and the recomposition both follow the same value.
    val msg = notice.value

    // The label and the enabled flag both follow busy, so a second click cannot start another
    // lookup while one is running.
    Btn(
        label = if (busy.value) "Bande-annonce…" else "Bande-annonce",
        enabled = !busy.value,
        onClick = remember(busy, scope, client, server, meta, notice, onPlayClip, options) {
            {
                // The busy check guards against a click that arrives before the disabled state is
                // drawn. The notice is cleared so an old "Aucune" message does not linger.
                if (!busy.value) {
                    notice.value = ""
                    startTrailerLoad(scope, busy, client, server, meta, onPlayClip, notice, options)
                }
            }
        },
    )
    // Only a non-blank notice is drawn; runTrailerLookup blanks it again after 4 seconds.
    if (msg.isNotBlank()) {
        Txt(msg, Modifier.padding(start = 4.dp), color = Signal, size = 13.sp)
    }
    // Choix quand il y en a plusieurs.
    options.value?.let { trailers ->
        ChoiceDialog(
            title = "Bandes-annonces",
            choices = trailers.map(::trailerLabel),
            selected = -1,
            onPick = remember(options, trailers, server, meta, onPlayClip) {
                { i -> onTrailerChosen(trailers, onPlayClip, options, server, meta, i) }
            },
            onCancel = remember(options) { { options.value = null } },
        )
    }
}

/**
 * Extras de la fiche filtrés sur les bandes-annonces (extraType 1 ou type « trailer »). Les
 * entrées sans média sont complétées par la fiche complète ([PlexClient.metadata]) ; celles qui
 * restent sans média sont écartées. En cas d'erreur, la liste est vide.
 */
suspend fun findTrailers(client: PlexClient, server: ServerEndpoint, meta: Metadata): List<Metadata> =
    withContext(Dispatchers.IO) {
        // Everything runs in one runCatching block, so a failure on any extra, including a
        // follow-up metadata call, discards the whole list.
        runCatching {
            client.extras(server, meta.ratingKey).filter { it.extraType == 1 || it.type == "trailer" }
                .map { light ->
                    if (light.media.isEmpty())
                        // A light entry whose full fetch returns null is kept as is, then removed
                        // by the media filter below.
                        client.metadata(server, light.ratingKey) ?: light
                    else light
                }
                .filter { it.media.isNotEmpty() }
        }
            .onFailure { Log.e("Bandes-annonces", it) }
            .getOrDefault(emptyList())
    }

// -- Aide pure : trailer ------------------------------------------------------

/**
 * Construit la lecture d'une bande-annonce. L'URL vient de la clé de la première partie du
 * premier média de la bande-annonce ; une clé relative est préfixée par l'URI du serveur.
 * `null` si la bande-annonce ne propose aucune clé exploitable.
 */
fun trailerClip(
    server: ServerEndpoint,
    meta: Metadata,
    trailer: Metadata,
): PlayRequest? {
    // Only the first part of the first media is used, so other versions of the trailer are never
    // considered.
    val part = trailer.media.firstOrNull()?.part?.firstOrNull()?.key
    if (part.isNullOrBlank()) return null
    // A key starting with "http" (which also covers https) is used as is. A relative key such as
    // "/x.mp4" is appended to the server URI after its trailing slash is removed.
    val url = if (part.startsWith("http")) part else server.uri.trimEnd('/') + part
    return PlayRequest.clip(url, "Bande-annonce · ${meta.title}", ClipKind.TRAILER, clipToken(server, url), meta = trailer)
}

/** Ligne de libellé d'une carte bande-annonce : titre, langue audio (première piste audio des
 * streams) et durée, séparés par des points médians ; les éléments vides sont omis. */
fun trailerLabel(t: Metadata): String {
    val streams = t.media.flatMap { m -> m.part.flatMap { it.stream } }
    // The language of the first audio stream is upper-cased; an empty result drops out of the
    // label.
    val audio = streams.firstOrNull { it.streamType == 2 }?.let(Tracks::language)?.uppercase().orEmpty()
    val durationMs = t.duration
    // Minutes are not wrapped into hours: 150 000 ms gives "2:30", and 3 900 000 ms gives "65:00".
    val durationTxt =
        if (durationMs > 0) {
            "%d:%02d".format(durationMs / 60_000, (durationMs / 1_000) % 60)
        } else {
            ""
        }
    // A blank title falls back to "Bande-annonce", so the label is never empty.
    return listOf(t.title.ifBlank { "Bande-annonce" }, audio, durationTxt).filter { it.isNotBlank() }.joinToString(" · ")
}

// -- Actions et rangées ---------------------------------------------------------------

@Composable
private fun MovieActionButtons(
    meta: Metadata, playFocus: FocusRequester, onPlay: (Metadata, Boolean, Choices) -> Unit, choices: MutableState<Choices>,
    scope: CoroutineScope, client: PlexClient, server: ServerEndpoint, episode: Boolean,
    onPlayClip: (PlayRequest) -> Unit, onOpenShow: (String, String?) -> Unit,
    reload: MutableIntState,
) {
    // Lecture : reprise à la position enregistrée ou lecture depuis le début.
    val watched = meta.viewCount > 0 && meta.viewOffset == 0L
    // Example: an offset of 45 000 ms shows "Reprendre à …" plus "Recommencer", while 12 000 ms
    // shows only "Lecture". The Boolean passed to onPlay is false to resume and true to start
    // over.
    if (meta.viewOffset >= 30_000L) {
        Btn(
            "▶  Reprendre à ${clock(meta.viewOffset)}",
            Modifier.focusRequester(playFocus),
            primary = true,
            onClick = { onPlay(meta, false, choices.value) },
        )
        // Starts from the beginning even though a position is saved; it gets no focus requester,
        // so the initial focus lands on the resume button.
        Btn("Recommencer", onClick = { onPlay(meta, true, choices.value) })
    } else {
        // Without a saved position of 30 s or more, the single play button starts from the
        // beginning and takes the initial focus.
        Btn(
            "▶  Lecture",
            Modifier.focusRequester(playFocus),
            primary = true,
            onClick = { onPlay(meta, true, choices.value) },
        )
    }
    // Marquer vu / non vu, avec les modifications du menu de carte courant.
    val edits = LocalCardMenu.current?.edits
    // The label and the toggle use the same "watched" value: viewed at least once with no saved
    // offset.
    // Forces a fresh metadata load so views, this label and
    // "Reprendre" reflect the new state.
    Btn(if (watched) "Marquer non vu" else "Marquer vu", onClick = { scope.launch { setWatchedAndReload(client, server, meta, watched, edits, reload) } })
    // Bande-annonce — hors épisodes.
    if (!episode) {
        // Episodes never get a trailer button; films and other non-episode titles do.
        TrailerButton(client, server, meta, onPlayClip)
    }
    // "Voir la série" — épisodes seulement : ouvre la série sur la saison de l'épisode.
    if (episode && meta.grandparentRatingKey.isNotBlank()) {
        // Passes the show key and the episode's season key so the series screen opens on that
        // season.
        Btn("Voir la série", onClick = { onOpenShow(meta.grandparentRatingKey, meta.parentRatingKey) })
    }
}

/** Boutons d'options du lecteur (version, résolution, audio, sous-titres). */
@Composable
private fun FlowRowScope.DetailOptionButtons(
    m: Metadata,
    media: MediaInfo?,
    picker: MutableState<String>,
    audios: List<AudioOption>,
    subs: List<SubOption>,
    choices: MutableState<Choices>,
) {
    // The version button only appears when the title has more than one version and the current
    // mediaIndex points at an existing media.
    val versions = Tracks.versions(m)
    if (versions.size > 1 && media != null) {
        Btn("Version : " + Tracks.versionLabel(media)) { picker.value = "version" }
    }
    // Always shown, even when only the original resolution is available; the label follows
    // choices.height, with 0 meaning the original.
    Btn("Résolution : " + Tracks.heightLabel(choices.value.height)) { picker.value = "resolution" }
    if (audios.isNotEmpty()) {
        // An audioId not found among this media's tracks shows "auto" rather than a stale label.
        val audio = audios.firstOrNull { it.id == choices.value.audioId }
        Btn("Audio : " + (audio?.label ?: "auto")) { picker.value = "audio" }
    }
    // Subtitle id 0 or an unknown id both show "Sans", matching the dialog, which highlights entry
    // 0 in those cases.
    val sub = subs.firstOrNull { it.id == choices.value.subId }
    Btn("Sous-titres : " + (sub?.label ?: "Sans")) { picker.value = "sub" }
}

/** Applique la version choisie et ferme le panneau. */
private fun onVersionPick(
    versions: List<Pair<Int, MediaInfo>>,
    picker: MutableState<String>,
    m: Metadata,
    choices: MutableState<Choices>,
    i: Int,
) {
    // The panel is closed first, so an out-of-range index still closes it without changing the
    // choices.
    picker.value = ""
    // Tracks.forVersion rebuilds Choices for the new media index from the current picks.
    versions.getOrNull(i)?.let { choices.value = Tracks.forVersion(m, choices.value, it.first) }
}

/** Applique une hauteur choisie et ferme le panneau. */
private fun onHeightPick(
    heights: List<Int>,
    picker: MutableState<String>,
    choices: MutableState<Choices>,
    i: Int,
) {
    // Only the height changes; version, audio and subtitle picks are kept.
    picker.value = ""
    heights.getOrNull(i)?.let { choices.value = choices.value.copy(height = it) }
}

/** Applique une piste audio choisie et ferme le panneau. */
private fun onAudioPick(
    audios: List<AudioOption>,
    picker: MutableState<String>,
    choices: MutableState<Choices>,
    i: Int,
) {
    picker.value = ""
    // An index outside the list leaves audioId unchanged.
    audios.getOrNull(i)?.let { choices.value = choices.value.copy(audioId = it.id) }
}

/** Applique une piste de sous-titres choisie (ou « Sans ») et ferme le panneau. */
private fun onSubPick(
    subs: List<SubOption>,
    picker: MutableState<String>,
    choices: MutableState<Choices>,
    i: Int,
) {
    picker.value = ""
    // Index 0 is "Sans" and maps to subId 0. Index n maps to subs[n - 1]; for example index 2
    // picks subs[1]. An out-of-range index also falls back to 0.
    val sid = if (i == 0) 0 else subs.getOrNull(i - 1)?.id ?: 0
    choices.value = choices.value.copy(subId = sid)
}

/** Nettoyage au démontage de [ShowDetail]. */
private fun DisposableEffectScope.showDetailEffect(): DisposableEffectResult = ThemeMusicStopEffect()

/** Détail d'une série : poster, infos, saisons et épisodes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShowDetail(
    client: PlexClient,
    server: ServerEndpoint,
    showKey: String,
    seasonKey: String?,
    refresh: Int,
    onBack: () -> Unit,
    onPlay: (Metadata, fromStart: Boolean?) -> Unit,
    onPlayAll: (List<Metadata>) -> Unit,
    onOpenEpisode: (Metadata) -> Unit,
    onPlayClip: (PlayRequest) -> Unit,
) {
    // All the series data is keyed on showKey, so opening another series clears it and shows the
    // loading text again.
    var show by remember(showKey) { mutableStateOf<Metadata?>(null) }
    var seasons by remember(showKey) { mutableStateOf<List<Metadata>>(emptyList()) }
    var onDeck by remember(showKey) { mutableStateOf<Metadata?>(null) }
    // Starts from the season passed in by the caller. The load effect replaces it when it is null
    // or not among the loaded seasons.
    val selected = remember(showKey) { mutableStateOf(seasonKey) }
    var selectedSeason by selected
    // null = chargement ; liste (éventuellement vide) = épisodes chargés.
    var episodes by remember(showKey) { mutableStateOf<List<Metadata>?>(null) }
    // Only shown while show is null, that is on a failed load or a missing series.
    var loadError by remember(showKey) { mutableStateOf("") }
    // Not keyed on showKey. Bumping it re-runs both loading effects below, so the show and the
    // current season's episodes are fetched again.
    // Bumped after a watched-state change to reload the data.
    val reloadState = remember { mutableIntStateOf(0) }
    // Delegated as a var so the handlers below can write `reload++`, which restarts both loading
    // effects.
    var reload by reloadState
    val scope = rememberCoroutineScope()
    val focusPlay = remember { FocusRequester() }
    // Vidéo d'ambiance diffusée en fond du détail.
    var videoUrl by remember(showKey) { mutableStateOf<String?>(null) }
    // Fetched once per showKey; refreshes and reloads do not fetch the background video again.
    LaunchedEffect(showKey) { videoUrl = withContext(Dispatchers.IO) { showBackgroundUrl(client, server, showKey) } }

    // Chargement série + saisons + "à voir"
    // Keyed on reload so that bumping reload.intValue re-fetches everything for the same show.
    LaunchedEffect(showKey, refresh, reload) {
        // showDetailLoad yields the series, its seasons and the on-deck episode as a triple, which
        // is destructured on success.
        runCatching { coroutineScope { showDetailLoad(client, server, showKey) } }
            .onSuccess { (s, saisons, deck) ->
                show = s
                seasons = saisons
                onDeck = deck
                val current = selectedSeason
                // An existing pick is kept across reloads as long as that season still exists.
                if (current == null || saisons.none { it.ratingKey == current }) {
                    // The on-deck episode's season wins. Otherwise the first season with index > 0
                    // is chosen, so specials (index 0) are skipped when a numbered season exists.
                    // Example: seasons with indexes 0, 1, 2 and no deck give season 1.
                    selectedSeason = deck?.parentRatingKey?.takeIf { k -> saisons.any { it.ratingKey == k } }
                        ?: saisons.firstOrNull { it.index > 0 }?.ratingKey ?: saisons.firstOrNull()?.ratingKey
                }
                // A null series leaves show null, so the loading box switches to this error text.
                if (s == null) loadError = "Série introuvable sur le serveur."
            }
            .onFailure { Log.e("Série $showKey", it); loadError = "Impossible de charger la série." }
    }
    // Chargement des épisodes de la saison choisie
    LaunchedEffect(selectedSeason, refresh, reload) {
        // Without a selected season nothing is fetched and episodes stays null, which keeps
        // "Chargement des épisodes…" on screen.
        val key = selectedSeason ?: return@LaunchedEffect
        // A failed fetch stores an empty list, which shows "Aucun épisode." instead of the loading
        // text forever.
        runCatching { withContext(Dispatchers.IO) { loadChildren(client, server, key) } }
            .onSuccess { episodes = it }
            .onFailure { Log.e("Saison $key", it); episodes = emptyList() }
    }
    val s = show
    // The effects after this early return, such as focus and theme music, only start once the
    // series has loaded.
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
        // Keyed on the theme path as well, so a reload that brings a different theme restarts the
        // music.
        if (s.theme.isNotBlank()) ThemeMusic.play(server.uri.trimEnd('/') + s.theme, server.accessToken)
    }
    // Disposal stops the theme music through ThemeMusicStopEffect when the series screen leaves or
    // the series key changes.
    DisposableEffect(s.ratingKey) {
        showDetailEffect()
    }
    // Preview key handling sees Escape and Backspace before the focused children do, so going back
    // works from any focused button.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent { handleBackKey(it, onBack) }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Backdrop(
                sources = client.wideSources(server, s.art, 1280, 720),
                videoUrl = videoUrl,
                token = clipToken(server, videoUrl),
            )
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = 36.dp, top = 30.dp, end = 36.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Clicking the back text calls the same onBack as the keyboard shortcut.
                Txt("← Retour", color = Paper, modifier = Modifier.clickable { onBack() })
                Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                    RemoteImage(
                        sources = client.thumbSources(server, s.thumb),
                        placeholder = s.title,
                        modifier = Modifier.width(200.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)),
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Txt(s.title, size = 34.sp, weight = FontWeight.Bold)
                        // Builds a facts line such as "2015 · 3 saisons · 30 épisodes · TV-14".
                        // Specials (index 0) are left out of the season count, and zero counts are
                        // omitted.
                        Txt(
                            listOfNotNull(
                                s.year.takeIf { it > 0 }?.toString(),
                                seasons.count { it.index > 0 }.takeIf { it > 0 }
                                    ?.let { if (it > 1) "$it saisons" else "1 saison" },
                                s.leafCount.takeIf { it > 0 }?.let { "$it épisodes" },
                                s.contentRating.takeIf { it.isNotBlank() },
                            ).joinToString(" · "),
                            color = Muted, size = 15.sp,
                        )
                        s.genres().takeIf { it.isNotBlank() }?.let { Txt(it, color = Accent, size = 14.sp) }
                        s.ratings().takeIf { it.isNotBlank() }?.let { Txt(it, color = Signal, size = 14.sp) }
                        PlexiStarsLine(s)
                        Synopsis(s.summary)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // "À voir" : lancer l'épisode suivant et le sélectionner dans la liste des épisodes.
                            // Resume the on-deck episode; otherwise play the first loaded episode
                            // from the start.
                            val deck = onDeck
                            // The on-deck button takes the focus requester. Without an on-deck
                            // episode the fallback button below takes it instead.
                            if (deck != null) {
                                // The 30 s threshold decides the label; App then asks whether to
                                // resume. An offset of 12_000 ms shows "Lecture S2 E5", while
                                // 45_000 ms shows "Reprendre".
                                val positioned = deck.viewOffset >= 30_000L
                                val suffix = " S${deck.parentIndex} E${deck.index}"
                                val playLabel = if (positioned) "▶  Reprendre$suffix"
                                    else "▶  Lecture$suffix"
                                // Besides starting playback, the click moves the list to the
                                // episode's season and clears the episodes, so the loading text
                                // shows until the reload brings them back.
                                Btn(playLabel, Modifier.focusRequester(focusPlay), primary = true) {
                                    // A null fromStart leaves the resume-or-restart decision to
                                    // the caller.
                                    onPlay(deck, null)
                                    selectedSeason = deck.parentRatingKey
                                    episodes = null
                                    scope.launch {
                                        // Bumping the counter refetches the series and the season
                                        // so the watched state is current, and the card of the
                                        // played episode is then focused again.
                                        reload++
                                        refocusCard(deck.ratingKey)
                                    }
                                }
                            } else {
                                // Disabled until at least one episode of the selected season has
                                // loaded. It then queues that season's loaded episodes.
                                Btn("▶  Lecture", Modifier.focusRequester(focusPlay),
                                    primary = true, enabled = !episodes.isNullOrEmpty()) {
                                    // Aucun épisode "à voir" (série entière vue) : recommencer l'intégrale.
                                    onPlayAll(episodes.orEmpty())
                                }
                            }
                            // Offered only when there is an on-deck episode, and always asks to
                            // resume (fromStart false).
                            onDeck?.let { Btn("Lire le prochain") { onPlay(it, false) } }
                            // Fetches every episode of the series on IO. An empty result plays
                            // nothing, and a failure is logged only.
                            Btn("Lire la série entière") {
                                // Tous les épisodes de la série, dans l'ordre, en une seule liste.
                                scope.launch {
                                    runCatching { withContext(Dispatchers.IO) { client.allEpisodes(server, s.ratingKey) } }
                                        .onSuccess { if (it.isNotEmpty()) onPlayAll(it) }
                                        .onFailure { Log.e("Série entière ${s.ratingKey}", it) }
                                }
                            }
                            // Bande-annonce
                            TrailerButton(
                                client = client,
                                server = server,
                                meta = s,
                                onPlayClip = onPlayClip,
                            )
                            // "Marquer la saison vue / non vue" for the selected season; the label
                            // flips with the season's watched state.
                            seasons.firstOrNull { it.ratingKey == selectedSeason }?.let { season ->
                                val watched = season.leafCount > 0 && season.viewedLeafCount >= season.leafCount
                                // The card menu's local edits are passed along so marking the
                                // season can update them together with the server state.
                                val edits = LocalCardMenu.current?.edits
                                Btn(
                                    label = if (watched) "Saison non vue" else "Marquer la saison vue",
                                    onClick = {
                                        scope.launch {
                                            markSeasonWatched(client, server, season, watched, edits, reloadState)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                // Saisons
                if (seasons.size > 1) {
                    // The season tabs only appear when there is more than one season.
                    LazyRow(contentPadding = PaddingValues(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Keys must be unique across seasons, since LazyRow rejects duplicate
                        // keys. The index is found by searching the list for each item.
                        items(seasons, key = { it.ratingKey }) { season ->
                            SeasonItemContent(seasons, selected)(this, seasons.indexOf(season))
                        }
                    }
                }
                // Épisodes
                // Episode list: a row per episode of the selected season under the season tabs.
                // Only show the loaded episodes once they belong to the currently selected season.
                val seasonEpisodes = episodes?.takeIf { it.isEmpty() || it.first().parentRatingKey == selectedSeason }
                // Loaded episodes from another season count as not loaded. This avoids showing the
                // previous season's rows while the new season is fetched; an empty list passes
                // through as "Aucun épisode.".
                if (seasonEpisodes == null) {
                    Txt("Chargement des épisodes…", color = Accent, size = 15.sp)
                } else if (seasonEpisodes.isEmpty()) {
                    Txt("Aucun épisode.", color = Muted, size = 15.sp)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        val menu = LocalCardMenu.current
                        // Les épisodes supprimés localement sont masqués, les autres affichés avec leurs retouches.
                        val visible = seasonEpisodes.filterNot { menu?.edits?.isDeleted(it.ratingKey) ?: false }
                        visible.forEach { listed ->
                            val ep = menu?.edits?.apply(listed) ?: listed
                            // Keying by ratingKey keeps each row's remembered state with its
                            // episode when episodes are hidden or reordered.
                            key(ep.ratingKey) {
                                MenuArea({ menu?.entries(ep, Place.EPISODES) ?: emptyList() }) {
                                    EpisodeRow(
                                        client = client,
                                        server = server,
                                        episode = ep,
                                        onPlay = {
                                            // Action "Reprendre" du menu de l'item.
                                            scope.launch {
                                                // The reload and refocus run first. resume is set
                                                // before openGen is bumped, so the counter change
                                                // always comes with this episode.
                                                reload++
                                                refocusCard(ep.ratingKey)
                                                CardMenu.resume.value = ep
                                                CardMenu.openGen.value++
                                            }
                                        },
                                        onDetail = {
                                            menu?.rememberReturn(ep, Place.EPISODES)
                                            onOpenEpisode(ep)
                                        },
                                        onWatched = { watched ->
                                            scope.launch {
                                                // `watched` is the new state requested by the row,
                                                // which is the opposite of what it currently shows.
                                                markEpisodeWatched(client, server, ep, watched, menu, reloadState)
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Synopsis limited to a few lines. */
@Composable
private fun Synopsis(summary: String?) {
    // A null or blank summary draws nothing, so no empty space is left in the column.
    if (summary.isNullOrBlank()) return
    // Capped at 5 lines and 60 % of the width.
    Txt(summary, Modifier.fillMaxWidth(0.6f), Paper, 15.sp, lines = 5)
}

/** Échap ou Retour arrière : retour à la page précédente ; true quand la touche est prise. */
internal fun handleBackKey(event: KeyEvent, onBack: () -> Unit): Boolean {
    // Only key-down events are consumed. The matching key-up returns false and continues through
    // normal handling, so onBack fires once per press.
    if (event.type != KeyEventType.KeyDown || (event.key != Key.Escape && event.key != Key.Backspace)) return false
    onBack()
    return true
}

// Draws one episode as a clickable row with its thumbnail, title, duration, summary and action buttons.
@Composable
private fun EpisodeRow(client: PlexClient, server: ServerEndpoint, episode: Metadata, onPlay: () -> Unit, onDetail: () -> Unit, onWatched: (Boolean) -> Unit) {
    // One interaction source is shared by hover and click, so both feed the highlight state read
    // below.
    val interaction = remember { MutableInteractionSource() }
    // The row lights up when hovered or focused; clickable gets no indication, so this background
    // and border are the only feedback.
    val lit = interaction.collectIsHoveredAsState().value || interaction.collectIsFocusedAsState().value
    // "Seen" requires at least one view and no saved position, so a rewatch in progress is shown
    // as unseen.
    val seen = episode.viewCount > 0 && episode.viewOffset == 0L
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (lit) Color.White.copy(0.07f) else Panel.copy(0.55f), RoundedCornerShape(8.dp))
            .border(2.dp, if (lit) FocusRing else Color.Transparent, RoundedCornerShape(8.dp))
            .hoverable(interaction)
            // Registered so that the row gets focus back on return (rememberReturn, refocusCard).
            .focusRequester(cardFocus(episode.ratingKey))
            .clickable(interactionSource = interaction, indication = null, onClick = onPlay)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The thumbnail is requested at 400x225 and drawn in a 16:9 box, with the check mark and
        // the progress bar stacked over it.
        Box(Modifier.width(240.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))) {
            RemoteImage(client.wideSources(server, episode.thumb, width = 400, height = 225), episode.title, Modifier.fillMaxSize())
            if (seen) Mark("\u2713", Accent, Modifier.align(Alignment.TopEnd))
            Progress(episode, Modifier.align(Alignment.BottomStart))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Txt("${episode.index}. ${episode.title}", color = if (lit) FocusRing else Paper, size = 16.sp, weight = FontWeight.SemiBold, lines = 1)
            // Example: a duration of 2 700 000 ms with an offset of 900 000 ms lists the full
            // length, then "commencé, reste" with 1 800 000 ms. The remainder never goes below
            // zero.
            Txt(
                listOfNotNull(episode.duration.takeIf { it > 0 }?.let { d ->
                    clock(d)
                }, if (episode.viewOffset > 0L) {
                    "commenc\u00e9, reste ${clock((episode.duration - episode.viewOffset).coerceAtLeast(0L))}"
                } else null).joinToString(" \u00b7 "),
                color = Muted, size = 13.sp,
            )
            if (episode.summary.isNotBlank())
                Txt(episode.summary, color = Paper.copy(0.85f), size = 13.sp, lines = 3)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.End) {
            Btn("Fiche", onClick = onDetail)
            // Remembered on the callback and the seen flag, so the lambda is rebuilt whenever the
            // row's watched state flips.
            val toggle = remember(onWatched, seen) { { onWatched(!seen) } }
            Btn(if (seen) "Non vu" else "Vu", onClick = toggle)
        }
    }
}

internal fun readReloadCounter(reload: MutableIntState) = reload.intValue

/**
 * mutableIntStateOf ignores writes of the value it already holds, so only a different value
 * restarts effects keyed on the counter.
 */
internal fun writeReloadCounter(
    reload: MutableIntState,
    value: Int,
) {
    reload.intValue = value
}

private fun readVideoUrl(videoUrl: MutableState<String?>) = videoUrl.component1()

private fun writeVideoUrl(
    videoUrl: MutableState<String?>,
    value: String?,
) = videoUrl.component2().invoke(value)

private fun readEpisodeHovered(hovered: State<Boolean>) = hovered.value

private fun readEpisodeFocused(focused: State<Boolean>) = focused.value

internal fun readCastHovered(hovered: State<Boolean>) = hovered.value

internal fun readCastFocused(focused: State<Boolean>) = focused.value

/**
 * Adds one lazy item per role. Each index is drawn by a CastRowItem that shares the `opened` state
 * CastRow uses for the actor dialog.
 */
private fun LazyListScope.castRowContent(
    roles: List<RoleItem>,
    opened: MutableState<RoleItem?>,
    client: PlexClient,
    server: ServerEndpoint,
) {
    // Count-based items carry no stable key, so items are identified by position in the roles
    // list.
    items(
        count = roles.size,
        contentType = CastRowContentType(CastRowNoContentType(), roles),
        itemContent = { index -> CastRowItem(roles, opened, client, server)(this, index) },
    )
}

private fun readCastOpened(opened: MutableState<RoleItem?>) = opened.component1()

internal fun writeCastOpened(
    opened: MutableState<RoleItem?>,
    item: RoleItem?,
) = opened.component2().invoke(item)

private fun onBackdropVideoShown(
    videoShown: MutableState<Boolean>,
    value: Boolean,
) = writeVideoShown(videoShown, value)

private fun readVideoShown(videoShown: MutableState<Boolean>) = videoShown.component1()

private fun writeVideoShown(
    videoShown: MutableState<Boolean>,
    value: Boolean,
) = videoShown.component2().invoke(value)

private fun readArtAlpha(artAlpha: State<Float>) = artAlpha.value

private fun mediaHeightKey(media: MediaInfo) = media.height

private fun mediaWidthKey(media: MediaInfo) = media.width

private fun mediaBitrateKey(media: MediaInfo) = media.bitrate

/**
 * Busy is set before the coroutine starts, so the button disables on the same frame as the click.
 */
private fun startTrailerLoad(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: PlexClient,
    server: ServerEndpoint,
    meta: Metadata,
    onPlayClip: (PlayRequest) -> Unit,
    notice: MutableState<String>,
    options: MutableState<List<Metadata>?>,
) {
    writeTrailerBusy(busy, true)
    // The lookup runs in the button's composition scope. runTrailerLookup is responsible for
    // clearing busy.
    scope.launch {
        runTrailerLookup(client, server, meta, onPlayClip, busy, notice, options)
    }
}

/**
 * Applies a pick from the trailer dialog: the dialog closes first, then the chosen trailer plays
 * if a clip can be built from it.
 */
private fun onTrailerChosen(
    list: List<Metadata>,
    onPlayClip: (PlayRequest) -> Unit,
    options: MutableState<List<Metadata>?>,
    server: ServerEndpoint,
    meta: Metadata,
    index: Int,
) {
    // Clearing the options removes the dialog whatever the index is.
    writeTrailerOptions(options, null)
    // A negative or out-of-range index, or a trailer without a usable part key, closes the dialog
    // without playing anything.
    list.getOrNull(index)?.let { trailerClipOf(server, meta, it)?.let(onPlayClip) }
}

private fun readTrailerOptions(options: MutableState<List<Metadata>?>) = options.component1()

internal fun writeTrailerOptions(
    options: MutableState<List<Metadata>?>,
    list: List<Metadata>?,
) = options.component2().invoke(list)

private fun readTrailerBusy(busy: MutableState<Boolean>) = busy.component1()

/**
 * component2 of a MutableState is its setter, so this is a plain write of busy.
 */
internal fun writeTrailerBusy(
    busy: MutableState<Boolean>,
    value: Boolean,
) = busy.component2().invoke(value)

private fun readTrailerNotice(notice: MutableState<String?>) = notice.component1()

internal fun writeTrailerNotice(
    notice: MutableState<String?>,
    value: String?,
) = notice.component2().invoke(value)

/**
 * Forwards to trailerClip with the same arguments.
 */
internal fun trailerClipOf(
    server: ServerEndpoint,
    meta: Metadata,
    trailer: Metadata,
): PlayRequest? = trailerClip(server, meta, trailer)

/** Coupe la musique de thème au départ de l'écran détail (`dispose` d'un
 *  `DisposableEffect`). */
private class ThemeMusicStopEffect : DisposableEffectResult {
    // Called by Compose when the effect's key changes or the screen leaves the composition.
    override fun dispose() = ThemeMusic.stop()
}

/** Contenu d'un élément de la liste des saisons. */
private class SeasonItemContent(
    private val items: List<Metadata>,
    private val selected: MutableState<String?>
) {
    /**
     * Draws one season tab. Called as SeasonItemContent(seasons, selected)(scope, index), with an
     * index that must be valid for items.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val s = items[i]
        // Number of episodes not yet watched, for example 10 in the season and 4 watched gives 6.
        val reste = s.leafCount - s.viewedLeafCount
        // A blank title falls back to "Saison N" using the season index.
        val label = (s.title.ifBlank { "Saison ${s.index}" }) +
                when {
                    // A fully watched season gets a check mark. A season with no episodes never
                    // does, because leafCount must be above 0.
                    s.leafCount > 0 && reste == 0 -> "  ✓"
                    // A partly watched season shows what is left, for example "  · reste 6". An
                    // untouched season gets no suffix.
                    s.viewedLeafCount > 0 -> "  · reste $reste"
                    else -> ""
                }
        // Remembered on the shared state and the season, so the click handler is only rebuilt when
        // the season data changes.
        val onClick = remember(selected, s) { { selectSeason(s, selected) } }
        // The tab whose key equals the shared selection is drawn as selected. Writing the
        // selection restarts the episode loading effect in ShowDetail.
        Btn(label, selected = s.ratingKey == selected.value, onClick = onClick)
    }
}

/** Recherche de bande-annonces (résultats puis dispatch 0/1/N). */
private suspend fun runTrailerLookup(
    client: PlexClient, server: ServerEndpoint, meta: Metadata,
    onPlayClip: (PlayRequest) -> Unit,
    busy: MutableState<Boolean>, notice: MutableState<String>,
    options: MutableState<List<Metadata>?>
) {
    // Runs on IO and never throws: errors come back as an empty list and take the "nothing found"
    // branch.
    val found = findTrailers(client, server, meta)
    // This is cleared before dispatch, so the 4 s notice wait does not hold busy.
    // Busy is cleared before branching, so the button is enabled again whether
    // the clip plays, the dialog opens or nothing is found.
    busy.value = false
    // Dispatches on the number of results: none, exactly one, or several.
    when (found.size) {
        // Only a series gets the series wording; every other type gets the film wording. Because
        // the delay runs in the button's scope, leaving the screen cancels it before the notice is
        // cleared.
        0 -> { notice.value = if (meta.type == "show") "Aucune bande-annonce pour cette série." else "Aucune bande-annonce pour ce film."
            delay(4000); notice.value = "" }
        // If no clip can be built from the single result, nothing plays.
        // A single trailer plays directly, with no dialog.
        1 -> trailerClipOf(server, meta, found.first())?.let { onPlayClip(it) }
        else -> options.value = found
    }
}
