package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.votes.VotesClient

// The title's community key. When the item itself yields a blank key, its
// metadata is re-read from the server and the key taken from that; empty
// when nothing resolves or the lookup fails.
internal suspend fun resolveCommunityKey(
    metadata: Metadata,
    client: PlexClient,
    endpoint: ServerEndpoint,
): String = try {
    VotesClient.communityKey(metadata).ifBlank {
        // This second lookup runs only when the first key is blank; a null metadata reply gives an
        // empty key.
        client.metadata(endpoint, metadata.ratingKey)?.let(VotesClient::communityKey).orEmpty()
    }
} catch (e: Throwable) {
    ""
}
