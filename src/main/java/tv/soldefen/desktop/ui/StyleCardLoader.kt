package tv.soldefen.desktop.ui

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.model.TagItem

internal class StyleCardLoader(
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

/**
 * Regroupe les genres de la section en fiches de style : les genres dont les titres, repliés
 * (sans accents ni casse, lettres et chiffres seuls), se confondent partagent une fiche, qui
 * garde le premier titre et toutes leurs clés. L'ordre du serveur est conservé.
 */
internal fun styleCards(genres: List<TagItem>): List<StyleCard> =
    // "Comédie", "Comedie" and "comédie" fold alike, as do "Science-Fiction" and "Science Fiction".
    genres.groupBy { g -> fold(g.title).filter { it.isLetterOrDigit() } }
        .values
        .map { same -> StyleCard(same.first().title, same.map { it.key }.distinct()) }
