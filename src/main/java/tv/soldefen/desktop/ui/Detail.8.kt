package tv.soldefen.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.soldefen.desktop.player.ClipKind
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.player.Tracks
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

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
    // Only the first part of the first media is used; any later media or parts are ignored.
    val part = trailer.media.firstOrNull()?.part?.firstOrNull()?.key
    if (part.isNullOrBlank()) return null
    // "http" also matches "https" keys. The trailing slash is trimmed so that a key starting with
    // "/" does not produce a double slash.
    val url = if (part.startsWith("http")) part else server.uri.trimEnd('/') + part
    return PlayRequest.clip(url, "Bande-annonce · ${meta.title}", ClipKind.TRAILER, server.accessToken, trailer = trailer)
}

/** Ligne de libellé d'une carte bande-annonce : titre, langue audio (première piste audio des
 * streams) et durée, séparés par des points médians ; les éléments vides sont omis. */
fun trailerLabel(t: Metadata): String {
    val streams = t.media.flatMap { m -> m.part.flatMap { it.stream } }
    val audio = streams.firstOrNull { it.streamType == 2 }?.let(Tracks::language)?.uppercase().orEmpty()
    val durationMs = t.duration
    // Minutes do not wrap into hours. For example, 125_000 ms gives "2:05" and 3_725_000 ms gives
    // "62:05".
    val durationTxt =
        if (durationMs != null && durationMs > 0) {
            "%d:%02d".format(durationMs / 60_000, (durationMs / 1_000) % 60)
        } else {
            ""
        }
    // A blank title falls back to "Bande-annonce". Empty audio or duration entries are dropped so
    // no stray separators appear.
    return listOf(t.title.ifBlank { "Bande-annonce" }, audio, durationTxt).filter { it.isNotBlank() }.joinToString(" · ")
}

// -- Actions et rangées ---------------------------------------------------------------

@Composable
private fun MovieActionButtons(
    meta: Metadata, playFocus: FocusRequester, onPlay: (Metadata, Boolean, Choices) -> Unit, choices: MutableState<Choices>,
    scope: CoroutineScope, client: PlexClient, server: ServerEndpoint, episode: Boolean,
    onPlayClip: (PlayRequest) -> Unit, onOpenShow: (String?, String?) -> Unit,
    reload: MutableIntState,
) {
    // Lecture : reprise à la position enregistrée ou lecture depuis le début.
    val watched = meta.viewCount > 0 && meta.viewOffset == 0L
    // Resume is offered only from 30 s on. Below that, playback starts from the beginning and no
    // "Recommencer" button is shown.
    if (meta.viewOffset >= 30_000L) {
        Btn(
            "▶  Reprendre à ${clock(meta.viewOffset)}",
            Modifier.focusRequester(playFocus),
            accent = true,
            onClick = { onPlay(meta, false, choices.value) },
        )
        Btn("Recommencer", onClick = { onPlay(meta, true, choices.value) })
    } else {
        Btn(
            "▶  Lecture",
            Modifier.focusRequester(playFocus),
            accent = true,
            onClick = { onPlay(meta, true, choices.value) },
        )
    }
    // Marquer vu / non vu, avec les modifications du menu de carte courant.
    val edits = LocalCardMenu.current?.edits
    // The label and the toggle use the same "watched" value: viewed at least once with no saved
    // offset.
    Btn(if (watched) "Marquer non vu" else "Marquer vu", onClick = { scope.launch { toggleWatched(client, server, meta, watched, edits, reload) } })
    // Bande-annonce — hors épisodes.
    if (!episode) {
        TrailerButton(client, server, meta, onPlayClip)
    }
    // "Voir la série" — épisodes seulement : ouvre la série sur la saison de l'épisode.
    if (episode && meta.grandparentRatingKey.isNotBlank()) {
        Btn("Voir la série", onClick = { onOpenShow(meta.grandparentRatingKey, meta.parentRatingKey) })
    }
}
