package tv.soldefen.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.Review

// Rating flow: resolves the item's key, loads the community rating for the voter,
// then opens the rate/review dialog.
@Composable
fun RateFlow(
    client: PlexClient,
    server: ServerEndpoint,
    item: Metadata,
    scope: CoroutineScope,
    onNotice: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on ratingKey, so a new item starts again at "load" without the previous item's key or
    // rating.
    var guid by remember(item.ratingKey) { mutableStateOf("") }
    var community by remember(item.ratingKey) { mutableStateOf<CommunityRating?>(null) }
    var step by remember(item.ratingKey) { mutableStateOf("load") }
    val voter = VoterAccount.voter
    LaunchedEffect(item.ratingKey) {
        // A missing metadata result gives an empty key, which the blank check below rejects.
        val key = withContext(Dispatchers.IO) { client.metadata(server, item.ratingKey)?.guid.orEmpty() }
        // Without a key or a voter there is nothing to rate
        if (key.isBlank() || voter.isBlank()) {
            onNotice("Ce titre ne peut pas être noté.")
            onClose()
            return@LaunchedEffect
        }
        community = withContext(Dispatchers.IO) { Votes.community(key, voter) }
        guid = key
        // Switched last, so the dialog only opens once guid and community are both set; onValidate
        // reads guid.
        step = "rate"
    }
    if (step == "rate") {
        RateReviewDialog(
            current = community?.mine ?: 0,
            initial = community?.myReview ?: "",
            onValidate = { stars, review ->
                onClose()
                scope.launch {
                    // The dialog has already been closed, so the save runs in the caller's scope
                    // rather than this composable's effect, and the notice reports its result
                    // afterwards.
                    val ok = withContext(Dispatchers.IO) { Votes.rate(guid, voter, stars, review) }
                    onNotice(if (ok) "Note enregistrée pour ${item.title}." else "Échec de l'enregistrement de la note.")
                }
            },
            onCancel = onClose,
        )
    }
}

// Opens the reviews dialog, clearing the list until it has been reloaded for the guid.
private fun openReviews(
    scope: CoroutineScope,
    dialog: MutableState<String>,
    reviews: MutableState<List<Review>?>,
    guid: String,
) {
    dialog.value = "reviews"
    // Null marks loading, so reviews of an earlier guid are not shown while the new list loads.
    reviews.value = null
    scope.launch {
        reviews.value = withContext(Dispatchers.IO) { Votes.reviews(guid) }
    }
}
