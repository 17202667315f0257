package tv.soldefen.desktop.ui

import tv.soldefen.plex.votes.VotesClient

// Post a vote, sending the account name along with it. Returns false when
// the vote was not accepted or the request failed.
internal suspend fun submitVote(guid: String, voter: String, stars: Int, review: String): Boolean = try {
    VotesClient.submit(guid, voter, stars, review, VoterAccount.name)
} catch (e: Throwable) {
    // Any exception maps to false, the same as a rejected vote.
    false
}
