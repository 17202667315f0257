package tv.soldefen.plex.votes

import tv.soldefen.plex.model.Metadata

/** Note de la communauté d'un titre : moyenne (null sans vote), nombre, et le vote du votant. */
data class CommunityRating(val average: Float?, val count: Int, val mine: Int = 0, val myReview: String? = null)

/** Un avis : auteur ([name], masqué à l'affichage), étoiles, texte et date (ms). */
data class Review(val name: String, val stars: Int, val text: String, val posted: Long = 0)

/**
 * Le service des votes Soldefen (propriété `soldefen.votes`, sans valeur par défaut : sans elle,
 * aucun titre n'a de clé et la notation reste cachée). Titres par clé communautaire, votants par
 * empreinte du compte.
 */
object VotesClient {
    /** Clé d'un titre, tirée de son guid Plex / de ses identifiants externes ; vide = non notable. */
    fun communityKey(meta: Metadata): String = TODO()

    /** Empreinte stable de l'identifiant du compte (SHA-256 hex) : l'id brut n'est jamais envoyé. */
    fun voterHash(accountId: Long): String = TODO()

    /** Les 3 premières lettres du nom, le reste masqué par « • ». */
    fun maskedName(name: String): String = TODO()

    /** GET {votes}/ratings/{key}?voter={voter} ; null si le titre est inconnu. */
    fun fetch(key: String, voter: String): CommunityRating? = TODO()

    /** POST {votes}/ratings/{key} {voter, stars, review, name} ; faux si refusé. 0 étoile = retrait. */
    fun submit(key: String, voter: String, stars: Int, review: String, name: String): Boolean = TODO()

    /** GET {votes}/reviews/{key}. */
    fun reviews(key: String): List<Review> = TODO()
}
