package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Marque un épisode vu/non vu, reporte le résultat dans les éditions du menu
 *  et relance le chargement du détail. */
internal suspend fun markEpisodeWatched(
    client: PlexClient, server: ServerEndpoint, ep: Metadata, watched: Boolean,
    menu: CardMenu?, reload: MutableIntState
) {
    // The menu edits change only after the server call succeeds. A failure is logged, not
    // rethrown.
    runCatching { withContext(Dispatchers.IO) { client.setWatched(server, ep.ratingKey, watched) } }
        .onSuccess { menu?.edits?.setWatched(ep.ratingKey, watched) }
        .onFailure { Log.e("Épisode vu", it) }
    // This runs on both success and failure, so the detail always reloads.
    reload.value++ // relance le chargement du détail
}
