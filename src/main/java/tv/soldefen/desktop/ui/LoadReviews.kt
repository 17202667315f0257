package tv.soldefen.desktop.ui

import tv.soldefen.plex.votes.Review
import tv.soldefen.plex.votes.VotesClient

// The reviews for the open title; empty when the fetch fails.
internal suspend fun loadReviews(key: String): List<Review> = try {
    VotesClient.reviews(key)
} catch (e: Throwable) {
    // A failed fetch looks the same as a title with no reviews.
    emptyList()
}
