package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Marque une saison entière vue/non vue. En cas de succès, on applique l'état
 * localement (la carte se met à jour sans attendre le serveur), puis on
 * sollicite un rechargement dans tous les cas.
 */
internal suspend fun markSeasonWatched(
    client: PlexClient,
    server: ServerEndpoint,
    season: Metadata,
    wasSeen: Boolean,
    edits: CardEdits?,
    reload: MutableIntState,
) {
    // Failures are logged, not rethrown, so the reload counter below always advances.
    runCatching {
        withContext(Dispatchers.IO) { setSeasonWatched(client, server, season, wasSeen) }
    }.onSuccess {
        // Mirrors the flag sent to the server; with null edits, the card waits for the reload.
        edits?.setWatched(season.ratingKey, !wasSeen)
    }.onFailure {
        Log.e("Saison vue", it)
    }
    // Incrementing requests a reload even after failure, showing the server's state.
    reload.intValue++
}
