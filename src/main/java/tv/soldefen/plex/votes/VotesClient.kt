package tv.soldefen.plex.votes

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import tv.soldefen.plex.PlexHttpException
import tv.soldefen.plex.fetch
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.nullOn404
import tv.soldefen.plex.plexJson
import tv.soldefen.plex.plexRequest

/** Note de la communauté d'un titre : moyenne (null sans vote), nombre, et le vote du votant. */
@Serializable
data class CommunityRating(val average: Float?, val count: Int, val mine: Int = 0, val myReview: String? = null)

/** Un avis : auteur ([name], masqué à l'affichage), étoiles, texte et date (ms). */
@Serializable
data class Review(val name: String, val stars: Int, val text: String, val posted: Long = 0)

/** Corps d'un vote envoyé à POST {votes}/ratings/{key}. */
@Serializable
private class Vote(val voter: String, val stars: Int, val review: String, val name: String)

/**
 * Le service des votes Soldefen (propriété `soldefen.votes`, sans valeur par défaut : sans elle,
 * aucun titre n'a de clé et la notation reste cachée). Titres par clé communautaire, votants par
 * empreinte du compte.
 */
object VotesClient {
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Identifiants externes partagés par tous les serveurs, dans l'ordre de préférence des Guid[]. */
    private val sharedSchemes = setOf("imdb", "tmdb", "tvdb")

    /** Préfixe fixe de l'empreinte : change-le et tous les votes deviennent orphelins. */
    private const val VOTER_SALT = "soldefen-voter:"

    /** Adresse du service, ou null sans la propriété. */
    private fun base(): String? = System.getProperty("soldefen.votes")?.trim()?.trimEnd('/')?.ifBlank { null }

    /** {votes}/{kind}/{key} (clé encodée comme segment). */
    private fun url(kind: String, key: String): HttpUrl {
        val base = base() ?: throw IOException("Service des votes non configuré (soldefen.votes)")
        return "$base/$kind".toHttpUrl().newBuilder().addPathSegment(key).build()
    }

    /** Clé d'un titre, tirée de son guid Plex / de ses identifiants externes ; vide = non notable. */
    fun communityKey(meta: Metadata): String {
        if (base() == null) return ""
        // imdb://tt0111161 → imdb-tt0111161 ; plex://movie/5d77… → plex-movie-5d77…
        val external = meta.guids.map { it.id.trim() }
            .firstOrNull { it.substringBefore("://", "") in sharedSchemes && it.substringAfter("://").isNotBlank() }
        // Un guid local (local://, com.plexapp.agents.none://) n'identifie le titre que sur son serveur.
        val id = external ?: meta.guid.trim().takeIf { it.startsWith("plex://") && it.length > "plex://".length } ?: return ""
        return id.replace("://", "-").replace('/', '-')
    }

    /** Empreinte stable de l'identifiant du compte (SHA-256 hex) : l'id brut n'est jamais envoyé. */
    fun voterHash(accountId: Long): String =
        MessageDigest.getInstance("SHA-256").digest("$VOTER_SALT$accountId".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Les 3 premières lettres du nom, le reste masqué par « • ». */
    fun maskedName(name: String): String = name.take(3) + "•".repeat((name.length - 3).coerceAtLeast(0))

    /** GET {votes}/ratings/{key}?voter={voter} ; null si le titre est inconnu. */
    fun fetch(key: String, voter: String): CommunityRating? {
        val url = url("ratings", key).newBuilder().addQueryParameter("voter", voter).build()
        return nullOn404 { plexJson.decodeFromString<CommunityRating>(http.fetch(plexRequest(url, "").build())) }
    }

    /** POST {votes}/ratings/{key} {voter, stars, review, name} ; faux si refusé. 0 étoile = retrait. */
    fun submit(key: String, voter: String, stars: Int, review: String, name: String): Boolean {
        val json = plexJson.encodeToString(Vote.serializer(), Vote(voter, stars, review, name))
        val req = plexRequest(url("ratings", key), "").post(json.toRequestBody("application/json".toMediaType())).build()
        return try {
            http.fetch(req)
            true
        } catch (e: PlexHttpException) {
            // 4xx : le service refuse le vote (étoiles hors 0..5, avis trop long) ; le reste remonte.
            if (e.code in 400..499) false else throw e
        }
    }

    /** GET {votes}/reviews/{key}. */
    fun reviews(key: String): List<Review> =
        plexJson.decodeFromString(ListSerializer(Review.serializer()), http.fetch(plexRequest(url("reviews", key), "").build()))
}
