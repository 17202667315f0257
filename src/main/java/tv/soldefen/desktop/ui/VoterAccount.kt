package tv.soldefen.desktop.ui

import tv.soldefen.plex.votes.VotesClient

/**
 * The desktop's current Plex account, as used when casting votes.
 */
object VoterAccount {
    @Volatile var voter: String = ""      // VotesClient.voterHash of the account id, empty when there is none
    @Volatile var name: String = ""

    @Volatile var accountToken: String = ""

    /**
     * Each field updates separately, so concurrent readers may briefly see mixed old and new
     * values.
     */
    fun set(accountId: Long, accountName: String, token: String) {
        // An id of zero or less means no account.
        voter = if (accountId > 0) VotesClient.voterHash(accountId) else ""
        name = accountName
        accountToken = token
    }
}
