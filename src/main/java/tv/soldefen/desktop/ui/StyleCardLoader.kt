package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

private class StyleCardLoader(
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val section: LibrarySection,
) {
    /**
     * Any failure while fetching or converting genres yields an empty card list instead of an
     * exception.
     */
    suspend operator fun invoke(): List<StyleCard> =
        runCatching { styleCards(client.genres(server, section.key)) }.getOrElse { emptyList() }
}
