package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.plex.PlexClient

/** Connexion rapide vers le serveur voulu. */
internal fun quickStage(client: PlexClient, store: SettingsStore, wantedServer: MutableState<String?>): Stage.Ready? =
    quickConnect(client, store, wantedServer.value)
