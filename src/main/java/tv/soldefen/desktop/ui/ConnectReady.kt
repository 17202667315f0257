package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.plex.PlexClient

/** Connexion complète avec le token et le serveur voulu. */
internal suspend fun connectReady(
    client: PlexClient,
    store: SettingsStore,
    token: MutableState<String?>,
    wantedServer: MutableState<String?>,
): Stage.Ready = connect(client, store, token.value, wantedServer.value)
