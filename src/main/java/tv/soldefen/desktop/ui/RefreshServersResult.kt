package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

/** Rafraîchit la liste des serveurs ; en cas d'erreur, la journalise et renvoie null. */
internal suspend fun refreshServersResult(
    client: PlexClient,
    store: SettingsStore,
    token: MutableState<String?>,
    quick: Stage.Ready,
): List<ServerEndpoint>? {
    // The token is read when the refresh runs, not when the caller captured the state.
    val result = runCatching { refreshServers(client, store, token.value, quick.server) }
    result.exceptionOrNull()?.let { Log.e("Rafraîchissement des serveurs", it) }
    // Null means the refresh failed and the error was logged.
    return result.getOrNull()
}
