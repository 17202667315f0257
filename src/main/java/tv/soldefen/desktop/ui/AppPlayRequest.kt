package tv.soldefen.desktop.ui

import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.player.Choices
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.player.Prerolls
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata

// Prepares the feature's play request, then queues the prerolls for it ahead of the feature.
// Whether the feature's library section is personal is passed on to the preroll lookup.
internal suspend fun appPlayRequest(
    client: PlexClient,
    ready: Stage.Ready,
    clientId: String,
    item: Metadata,
    fromStart: Boolean,
    choices: Choices?,
    store: SettingsStore,
): List<PlayRequest> {
    val feature = PlayRequest.prepare(client, ready.server, clientId, item, fromStart, choices)
    // Section keys are strings, so the ID is compared as text; a feature whose section is not
    // listed counts as not personal.
    val personal =
        ready.sections.firstOrNull { it.key == feature.meta.librarySectionID.toString() }?.personal == true
    // Prerolls play before the feature; the flag is true when the feature starts past zero.
    return Prerolls.forFeature(client, ready.server, store, feature.meta, feature.startMs > 0, personal) + feature
}
