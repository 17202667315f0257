package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.plex.votes.Review

// Re-fetch the open title's reviews on the IO dispatcher into the given state.
internal suspend fun refreshReviews(guid: String, reviews: MutableState<List<Review>?>) {
    val fresh = withContext(Dispatchers.IO) { loadReviews(guid) }
    // The state keeps its old list until the fetch finishes.
    reviews.value = fresh
}
