package tv.soldefen.desktop.ui

import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.VotesClient

// Community rating for the open title, keyed by its GUID and the voter.
// Null when the fetch fails.
internal suspend fun fetchRating(guid: String, voter: String): CommunityRating? = try {
    VotesClient.fetch(guid, voter)
} catch (e: Throwable) {
    // Any throwable becomes null, so callers treat failure as no rating.
    null
}
