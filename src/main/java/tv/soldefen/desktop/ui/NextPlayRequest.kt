package tv.soldefen.desktop.ui

import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.player.Tracks
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata

/** Prépare l'épisode suivant en gardant les préférences de pistes de l'actuel. */
internal fun nextPlayRequest(
    client: PlexClient, ready: Stage.Ready, old: PlayRequest, clientId: String,
): PlayRequest? {
    // Null when there is no next episode, so nothing gets queued.
    val next: Metadata = PlayRequest.nextEpisode(client, ready.server, old.meta) ?: return null
    // The track choices from the finished episode carry over to the next one.
    return PlayRequest.prepare(
        client = client,
        server = ready.server,
        clientId = clientId,
        item = next,
        fromStart = true,
        preference = Tracks.preference(old.meta, old.choices),
    )
}
