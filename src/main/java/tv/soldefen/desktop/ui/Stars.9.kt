package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.plex.model.Metadata

// Closes the rating dialog, then saves the chosen stars and review.
private fun rateFlowSaveAndClose(onClose: () -> Unit, scope: CoroutineScope, guid: MutableState<String>, onNotice: (String) -> Unit, item: Metadata, voter: String, stars: Int, review: String) {
    // The dialog closes first and never waits for the save result.
    onClose()
    rateFlowSave(scope, guid, onNotice, item, voter, stars, review)
}

// Submits the vote off the main thread and reports the outcome through onNotice.
private fun rateFlowSave(scope: CoroutineScope, guid: MutableState<String>, onNotice: (String) -> Unit, item: Metadata, voter: String, stars: Int, review: String) {
    // Read the key now, so a later change to guid cannot redirect a vote already launched.
    val key = guid.value
    scope.launch {
        val saved = withContext(Dispatchers.IO) { submitVote(key, voter, stars, review) }
        // A failed save wins; an empty review gets the stars-only message.
        onNotice(if (!saved) "Le service des votes Soldefen ne r\u00e9pond pas. R\u00e9essayez plus tard." else if (review.isNotEmpty()) "Note et avis enregistr\u00e9s pour \u00ab ${item.title} \u00bb." else "Note enregistr\u00e9e pour \u00ab ${item.title} \u00bb.")
    }
}
