package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.VotesClient

/**
 * Star rating row for one title.
 *
 * - Shows the community stars (full and half) from the combined rating; clicking
 *   them opens the reviews popup.
 * - When a voter is signed in, a second control opens the [RateReviewDialog].
 * - Nothing is shown when the title has no community key.
 */
@Composable
fun PlexiStarsLine(meta: Metadata) {
    // Recomputed only when the rating key or guid changes, not on every recomposition.
    val uniq = remember(meta.ratingKey, meta.guid) { VotesClient.communityKey(meta) }
    // A blank key ends composition here, so no state is created and no fetch starts.
    if (uniq.isBlank()) return
    val io = rememberCoroutineScope()
    // State is keyed on the community key, so switching titles resets the rating, dialog, reviews
    // and notice.
    val community = remember(uniq) { mutableStateOf<CommunityRating?>(null) }
    val dialog = remember(uniq) { mutableStateOf("") } // "rate" | "reviews"
    val reviews = remember(uniq) { mutableStateOf<List<CommunityReview>?>(null) }
    val notice = remember(uniq) { mutableStateOf("") }
    val voter = VoterAccount.voter

    // Keyed only on the community key, so a change of voter does not fetch again.
    LaunchedEffect(uniq) {
        community.value = withContext(Dispatchers.IO) {
            // Any failure leaves the rating null instead of throwing.
            runCatching { VotesClient.rating(uniq, voter) }.getOrNull()
        }
    }

    val community2 = combined(community.value)
    // toInt truncates: 3.7 gives 3 full stars, and the 0.7 remainder adds a half star.
    val filled = community2.toInt().coerceIn(0, 5)
    // A half star is never added at 5, so at most five stars show.
    val hasHalf = community2 - filled >= 0.5f && filled < 5

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Community stars; clicking them opens the reviews popup.
        Hot(onClick = { openReviews(io, dialog, reviews, uniq) }) { hot ->
            drawStars(filled, hasHalf, community, hot)
        }
        // "Rate this" control for this voter's own vote.
        if (voter.isNotBlank()) {
            Hot(onClick = { dialog.value = "rate" }) { hot -> rateStars(community, hot) }
        }
        // Inline notice text.
        if (notice.value.isNotBlank()) {
            Txt(notice.value, color = Accent, size = 13.sp)
        }
    }

    // Popup picked by the dialog state: the rate/review dialog, seeded with the
    // voter's current rating and review (0/empty when none), or the reviews list.
    when (dialog.value) {
        "rate" -> RateReviewDialog(
            myRating = community.value?.mine ?: 0,
            myReviewText = community.value?.myReview.orEmpty(),
            onSubmit = { picked, text -> submitReview(dialog, io, uniq, voter, community, notice, picked, text) },
            onClose = { dialog.value = "" },
        )
        "reviews" -> ReviewsPopup(reviews.value, onClose = { dialog.value = "" })
    }
}
