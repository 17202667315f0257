package tv.soldefen.desktop.ui

import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.VotesClient

// A rating fetched by an already-resolved community key (see
// [resolveCommunityKey]). Null when the fetch fails.
internal suspend fun fetchKeyedRating(key: String, voter: String): CommunityRating? = try {
    // The resolved key goes where the GUID goes in the same fetch call.
    VotesClient.fetch(key, voter)
} catch (e: Throwable) {
    null
}
