package tv.soldefen.desktop.ui

import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.VotesClient

// The current community rating for the open title, or null when the fetch fails.
internal suspend fun fetchCurrentRating(guid: String, voter: String): CommunityRating? = try {
    // Same call as fetchRating; callers get null instead of an exception.
    VotesClient.fetch(guid, voter)
} catch (e: Throwable) {
    null
}
