package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Recherche de bande-annonces (résultats puis dispatch 0/1/N). */
internal suspend fun runTrailerLookup(
    client: PlexClient, server: ServerEndpoint, meta: Metadata,
    onPlayClip: (PlayRequest) -> Unit,
    busy: MutableState<Boolean>, notice: MutableState<String>,
    options: MutableState<List<Metadata>?>
) {
    val found = findTrailers(client, server, meta)
    // This is cleared before dispatch, so the 4 s notice wait does not hold busy.
    // Busy is cleared before branching, so the button is enabled again whether
    // the clip plays, the dialog opens or nothing is found.
    busy.value = false
    when (found.size) {
        0 -> { notice.value = if (meta.type == "show") "Aucune bande-annonce pour cette série." else "Aucune bande-annonce pour ce film."
            // Cancellation during the delay leaves the notice shown.
            delay(4000); notice.value = "" }
        // If no clip can be built from the single result, nothing plays.
        // A single trailer plays directly, with no dialog.
        1 -> trailerClipOf(server, meta, found.first())?.let { onPlayClip(it) }
        else -> options.value = found
    }
}
