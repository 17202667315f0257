package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Bascule le vu/non vu d'un metadata sur IO, reporte le résultat dans [edits] en cas de succès,
 * journalise l'échec via [Log], puis fait +1 sur [reload]. */
internal suspend fun setWatchedAndReload(
    client: PlexClient,
    endpoint: ServerEndpoint,
    metadata: Metadata,
    watched: Boolean,
    edits: CardEdits?,
    reload: MutableIntState,
) {
    // `watched` is the current state, so the server gets `!watched`, and `edits` changes only if
    // that call succeeds.
    runCatching { withContext(Dispatchers.IO) { client.setWatched(endpoint, metadata.ratingKey, !watched) } }
        .onSuccess { edits?.setWatched(metadata.ratingKey, !watched) }
        .onFailure { Log.e("Vu / non vu", it) }
    // Bumped whether or not the call succeeded.
    reload.intValue = reload.intValue + 1
}
