package tv.soldefen.desktop.ui

import tv.soldefen.plex.votes.VotesClient

// Post a Rate This Week vote on the title's community key, with the account
// name. Returns false when the vote was not accepted or the request failed.
internal suspend fun submitRateFlowVote(key: String, voter: String, stars: Int, review: String): Boolean = try {
    VotesClient.submit(key, voter, stars, review, VoterAccount.name)
} catch (e: Throwable) {
    // Failure reads the same as rejection, so callers cannot tell them apart.
    false
}
