package tv.soldefen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.player.Choices
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.player.ThemeMusic
import tv.soldefen.desktop.player.Tracks
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.PlexPerson
import tv.soldefen.plex.model.ServerEndpoint

@Composable
fun MovieDetail(
    client: PlexClient,
    server: ServerEndpoint,
    ratingKey: String,
    refresh: Int,
    onPlay: (Metadata, Boolean, Choices) -> Unit,
    onOpenShow: (String, String) -> Unit,
    onPlayClip: (PlayRequest) -> Unit,
) {
    // State keyed by ratingKey resets when another title opens. reload is not keyed and is only
    // used to re-run the metadata effect.
    var meta by remember(ratingKey) { mutableStateOf<Metadata?>(null) }
    var error by remember(ratingKey) { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val playFocus = remember { FocusRequester() }
    var videoUrl by remember(ratingKey) { mutableStateOf<String?>(null) }

    // Background video: the title's own one, or for an episode the show's.
    LaunchedEffect(ratingKey) {
        val own = withContext(Dispatchers.IO) { client.backdropVideoUrl(server, ratingKey) }
        if (own != null) {
            videoUrl = own
            return@LaunchedEffect
        }
        // Without its own backdrop video, this waits until the metadata request below has stored a
        // non-null title. If that request never yields one, the effect stays suspended until
        // ratingKey changes.
        val loaded = snapshotFlow { meta }.filterNotNull().first()
        if (loaded.type == "episode" && loaded.grandparentRatingKey.isNotBlank()) {
            videoUrl = withContext(Dispatchers.IO) {
                client.backdropVideoUrl(server, loaded.grandparentRatingKey)
            }
        }
    }

    // Runs again on each refresh or reload change. A failed reload leaves the earlier meta in
    // place, and error is only displayed while meta is null.
    LaunchedEffect(ratingKey, refresh, reload) {
        runCatching { withContext(Dispatchers.IO) { client.metadata(server, ratingKey) } }
            .onSuccess {
                meta = it
                // A null result keeps the loading screen up, but now with this message in the
                // danger color.
                if (it == null) {
                    error = "Titre introuvable sur le serveur."
                }
            }
            .onFailure {
                Log.e("Fiche $ratingKey", it)
                error = "Impossible de charger la fiche."
            }
    }

    val m = meta
    if (m == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Txt(
                error.ifBlank { "Chargement\u2026" },
                color = if (error.isBlank()) Accent else Danger,
                size = 16.sp,
            )
        }
        // The effects and state below start only after metadata has loaded, so they are keyed by
        // m.ratingKey.
        return
    }

    LaunchedEffect(m.ratingKey) {
        // Waits so the "Lecture" button has attached playFocus before focus is requested.
        // runCatching absorbs the exception requestFocus throws when the requester is not yet
        // attached.
        delay(150)
        runCatching { playFocus.requestFocus() }
    }
    val episode = m.type == "episode"
    LaunchedEffect(m.ratingKey) {
        if (m.theme.isNotBlank()) {
            // Trailing slashes are removed from the server uri, then m.theme is appended
            // unchanged.
            ThemeMusic.play(server.uri.trimEnd('/') + m.theme, server.accessToken)
        }
    }
    DisposableEffect(m.ratingKey) {
        onDispose {
            // Uses the same condition as the play call, so leaving a title without a theme does
            // not stop music.
            if (m.theme.isNotBlank()) {
                ThemeMusic.stop()
            }
        }
    }
    // Playback choices start from the title's defaults and reset whenever the title changes.
    var choices by remember(m.ratingKey) { mutableStateOf(Tracks.defaults(m)) }
    var picker by remember(m.ratingKey) { mutableStateOf("") }
    // media is null when mediaIndex is outside m.media. audios and subs are then computed from a
    // null media.
    val media = m.media.getOrNull(choices.mediaIndex)
    val audios = Tracks.audios(media)
    val subs = Tracks.subtitles(media)

    Box(Modifier.fillMaxSize()) {
        // Episodes and titles without art fall back to the show's art.
        Backdrop(
            client.wideSources(server, m.art.ifBlank { m.grandparentArt }, 1280, 720),
            videoUrl,
            server.accessToken,
        )
        Row(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 36.dp, top = 30.dp, end = 36.dp, bottom = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
        ) {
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
                Txt(facts(m), color = Muted, size = 15.sp)
                genres(m).takeIf { it.isNotBlank() }?.let { Txt(it, color = Accent, size = 14.sp) }
                ratings(m).takeIf { it.isNotBlank() }?.let { Txt(it, color = Signal, size = 14.sp) }
                PlexiStarsLine(m)
                if (m.tagline.isNotBlank()) {
                    Txt(m.tagline, color = Paper.copy(alpha = 0.8f), size = 15.sp, weight = FontWeight.Medium)
                }
                if (m.summary.isNotBlank()) {
                    Txt(m.summary, Modifier.widthIn(lines = 900.dp), Paper, 15.sp)
                }
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Txt(
                        "Lecture",
                        Modifier.focusRequester(playFocus).focusable().clickable { onPlay(m, false, choices) },
                        Accent,
                        16.sp,
                        FontWeight.SemiBold,
                    )
                    if (m.viewOffset > 0) {
                        Txt(
                            "Reprendre",
                            Modifier.clickable { onPlay(m, true, choices) },
                            Paper,
                            16.sp,
                            FontWeight.SemiBold,
                        )
                    }
                    if (episode) {
                        Txt(
                            "Voir la s\u00e9rie",
                            Modifier.clickable { onOpenShow(m.grandparentRatingKey, m.grandparentTitle) },
                            Paper,
                            16.sp,
                            FontWeight.SemiBold,
                        )
                    }
                    Txt(
                        "Bande-annonce",
                        Modifier.clickable {
                            scope.launch {
                                withContext(Dispatchers.IO) { client.trailer(server, m.ratingKey) }?.let(onPlayClip)
                            }
                        },
                        Paper,
                        16.sp,
                        FontWeight.SemiBold,
                    )
                    Txt(
                        if (m.views > 0) "Marquer non vu" else "Marquer vu",
                        Modifier.clickable {
                            scope.launch {
                                withContext(Dispatchers.IO) { client.setWatched(server, m.ratingKey, m.views == 0) }
                                // Forces a fresh metadata load so views, this label and
                                // "Reprendre" reflect the new state.
                                reload++
                            }
                        },
                        Paper,
                        16.sp,
                        FontWeight.SemiBold,
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The version picker appears only when there is more than one media to choose
                    // from.
                    if (m.media.size > 1 && media != null) {
                        Txt(
                            "Version : " + Tracks.versionLabel(media),
                            Modifier.clickable { picker = "version" },
                            Paper,
                            14.sp,
                        )
                    }
                    Txt(
                        "R\u00e9solution : " +
                            if (choices.height == 0) "Originale" else Tracks.heightLabel(choices.height),
                        Modifier.clickable { picker = "resolution" },
                        Paper,
                        14.sp,
                    )
                    if (audios.isNotEmpty()) {
                        Txt(
                            "Audio : " + (audios.firstOrNull { it.id == choices.audioId } ?: audios.first()).label,
                            Modifier.clickable { picker = "audio" },
                            Paper,
                            14.sp,
                        )
                    }
                    Txt(
                        "Sous-titres : " + (subs.firstOrNull { it.id == choices.subId }?.label ?: "Sans"),
                        Modifier.clickable { picker = "sub" },
                        Paper,
                        14.sp,
                    )
                }
                // A height of 0 means the original resolution. Any other value is announced as
                // server conversion.
                if (choices.height > 0) {
                    Txt(
                        "R\u00e9solution r\u00e9duite : le serveur convertit le film pendant la lecture.",
                        color = Signal,
                        size = 13.sp,
                    )
                }
                mediaFacts(m)?.let { Txt(it, color = Muted, size = 13.sp) }
                people(m).takeIf { it.isNotBlank() }?.let { Txt(it, color = Muted, size = 13.sp) }
                if (m.role.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Txt("Distribution", size = 17.sp, weight = FontWeight.SemiBold)
                    // At most 20 cast members are shown.
                    CastRow(client, server, m.role.take(20))
                }
            }
        }
        when (picker) {
            "version" -> {
                val versions = Tracks.versions(m)
                ChoiceDialog(
                    "Version",
                    versions.map { Tracks.versionLabel(it.second) },
                    versions.indexOfFirst { it.first == choices.mediaIndex },
                    { index ->
                        picker = ""
                        // Picking a version rebuilds every choice from that version's defaults,
                        // discarding the earlier resolution, audio and subtitle picks.
                        choices = Tracks.defaults(m, versions[index].first)
                    },
                    { picker = "" },
                )
            }
            "resolution" -> {
                val heights = Tracks.heights(media)
                ChoiceDialog(
                    "R\u00e9solution",
                    heights.map {
                        if (it == 0) "Originale (lecture directe)"
                        else Tracks.heightLabel(it) + " (conversion par le serveur)"
                    },
                    heights.indexOf(choices.height),
                    { index ->
                        picker = ""
                        choices = choices.copy(height = heights[index])
                    },
                    { picker = "" },
                )
            }
            "audio" -> {
                ChoiceDialog(
                    "Audio",
                    audios.map { it.label },
                    audios.indexOfFirst { it.id == choices.audioId },
                    { index ->
                        picker = ""
                        choices = choices.copy(audioId = audios[index].id)
                    },
                    { picker = "" },
                )
            }
            "sub" -> {
                ChoiceDialog(
                    "Sous-titres",
                    listOf("Sans") + subs.map { it.label },
                    // Entry 0 is "Sans", so subtitle indexes are shifted by one.
                    if (choices.subId != 0) subs.indexOfFirst { it.id == choices.subId } + 1 else 0,
                    { index ->
                        picker = ""
                        // Index 0 is "Sans" and is stored as subId 0. Other entries map back to
                        // subs[index - 1].
                        choices = choices.copy(subId = if (index == 0) 0 else subs[index - 1].id)
                    },
                    { picker = "" },
                )
            }
        }
    }
}

@Composable
private fun Backdrop(sources: List<String>, videoUrl: String?, token: String) {
    // A new player is created for each videoUrl, and none when there is no video.
    val player = remember(videoUrl) {
        videoUrl?.let { VideoPlayer({ player -> onMute(player) }, null) }
    }
    DisposableEffect(player) {
        // onDispose must be returned on both branches. The player from the previous videoUrl is
        // released when the key changes.
        player?.let { onDispose { it.release() } } ?: onDispose {}
    }
    player?.let { vp ->
        LaunchedEffect(videoUrl, token) {
            vp.setMrl(videoUrl ?: return@LaunchedEffect, token)
        }
    }
    // The video is drawn over the still image, which stays visible behind it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (sources.isNotEmpty()) {
            RemoteImage(sources, "", Modifier.fillMaxSize())
        }
        if (player != null) {
            VideoOutput(player, fillBounds = true, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Mutes the backdrop video. The result is null when the player exposes no audio.
 */
private fun onMute(player: VideoPlayer): Unit? = player.mediaPlayer.audio()?.setVolume(0)

@Composable
private fun CastRow(client: PlexClient, server: ServerEndpoint, people: List<PlexPerson>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A blank id falls back to the name as key. Keys must be unique within a LazyRow.
        items(people, key = { it.id.ifBlank { it.name } }) { person ->
            Column(Modifier.width(110.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                RemoteImage(
                    client.thumbSources(server, person.thumb),
                    person.name.ifBlank { "?" },
                    Modifier.size(88.dp).clip(CircleShape),
                )
                Spacer(Modifier.height(6.dp))
                Txt(person.name.ifBlank { "?" }, Modifier.fillMaxWidth(), Paper, 13.sp, FontWeight.SemiBold, 2)
                person.role.takeIf { it.isNotBlank() }?.let {
                    Txt(it, Modifier.fillMaxWidth(), Muted, 12.sp, null, 2)
                }
            }
        }
    }
}

/**
 * Empty parts are dropped. For example, year 2019, certification "12" and a runtime give "2019 ·
 * 12 · <runtime>".
 */
private fun facts(m: Metadata): String = listOfNotNull(
    m.productionYear.takeIf { it > 0 }?.toString(),
    m.certification.takeIf { it.isNotBlank() },
    runtime(m.durationMs),
).joinToString(" \u00b7 ")

/**
 * At most 6 genres, each prefixed with "#". For example, "#Drame #Thriller".
 */
private fun genres(m: Metadata): String =
    m.genres
        .take(6)
        .joinToString(" ") { item -> "#" + item }

/**
 * Zero or missing ratings are skipped. "%.1f" follows the default locale, so 7.4 may be written
 * "7,4".
 */
private fun ratings(m: Metadata): String = listOfNotNull(
    m.audienceRating?.takeIf { it > 0.0 }?.let { "Spectateurs " + "%.1f".format(it) },
    m.rating.takeIf { it > 0.0 }?.let { "Critiques " + "%.1f".format(it) },
).joinToString(" \u00b7 ")

private fun mediaFacts(m: Metadata): String? {
    val parts = m.media.map { Tracks.versionLabel(it) }
    if (parts.isEmpty()) {
        return null
    }
    // At most 3 versions are listed. For example, two versions and 3 views give "<v1>  ·  <v2>  ·
    // 3 vues".
    var text = parts.take(3).joinToString("  \u00b7  ")
    if (m.views > 0) {
        // The separator is skipped when the version labels were blank. The non-breaking space
        // keeps the count on the same line as "vues".
        text += (if (text.isBlank()) "" else "  \u00b7  ") + (m.views.toString() + "\u00a0vues")
    }
    // Blank labels with no views yield null, so no line is shown.
    return text.ifBlank { null }
}

/**
 * A role with no names is omitted. With both empty the result is "", which hides the line.
 */
private fun people(m: Metadata): String = listOf(
    "Réalisateur(s)" to m.directors,
    "Scénario" to m.writers,
).mapNotNull { (label, names) -> names.joinToString(", ").takeIf { it.isNotBlank() }?.let { label + ": " + it } }
    .joinToString(" · ")
