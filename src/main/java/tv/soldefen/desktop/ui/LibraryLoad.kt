package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Loads the libraries of a server; failures are logged and yield null.
 */
internal suspend fun loadLibraries(client: PlexClient, target: MutableState<ServerEndpoint>): List<LibrarySection>? =
    runCatching {
        // An unreachable server yields null without a log entry, which callers cannot tell apart
        // from a logged failure.
        val endpoint = client.reach(target.value) ?: return@runCatching null
        // L'adresse qui a répondu remplace l'ancienne pour la suite.
        target.value = endpoint
        client.sections(endpoint)
    }.onFailure { Log.e("Bibliothèques de ${target.value.name}", it) }
        .getOrNull()
