package tv.soldefen.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stands for the Soldefen votes service: stars (1..5) and reviews (≤ 200 characters) per title key and
 * voter, kept in memory. `GET /ratings/{key}?voter=` → average and count of the other voters (the
 * program adds the voter's own vote on top), the voter's vote and review;
 * `POST /ratings/{key}` {voter, stars, review, name} stores (0 stars and no review removes the vote);
 * `GET /reviews/{key}` → the reviews, newest first.
 */
class Votes {
    private class Vote(val stars: Int, val review: String, val name: String, val posted: Long)

    private val titles = ConcurrentHashMap<String, ConcurrentHashMap<String, Vote>>()

    fun handle(c: Call) {
        val kind = c.path.removePrefix("/").substringBefore('/')
        val key = c.path.removePrefix("/$kind/").takeIf { it != c.path && it.isNotBlank() } ?: return
        val votes: Map<String, Vote> = titles[key].orEmpty()
        when {
            kind == "ratings" && c.method == "POST" -> submit(c, titles.getOrPut(key) { ConcurrentHashMap() })
            kind == "ratings" -> c.json(200, rating(votes, c.query["voter"].orEmpty()))
            kind == "reviews" -> c.json(200, json(votes.values.filter { it.review.isNotBlank() }.sortedByDescending { it.posted }
                .map { mapOf("name" to it.name, "stars" to it.stars, "text" to it.review, "posted" to it.posted) }))
        }
    }

    private fun rating(votes: Map<String, Vote>, voter: String): JsonObject {
        val starred = votes.filter { (who, v) -> who != voter && v.stars > 0 }.values
        val mine = votes[voter]
        return obj("average" to if (starred.isEmpty()) JsonNull else JsonPrimitive(starred.sumOf { it.stars }.toDouble() / starred.size),
            "count" to starred.size, "mine" to (mine?.stars ?: 0),
            "myReview" to (mine?.review?.ifBlank { null }?.let(::JsonPrimitive) ?: JsonNull))
    }

    private fun submit(c: Call, votes: ConcurrentHashMap<String, Vote>) {
        val body = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(c.body).jsonObject }.getOrNull()
            ?: return c.text(400, "JSON attendu")
        val voter = body["voter"]?.jsonPrimitive?.content.orEmpty()
        val stars = runCatching { body["stars"]!!.jsonPrimitive.int }.getOrNull() ?: return c.text(400, "étoiles manquantes")
        val review = body["review"]?.jsonPrimitive?.content.orEmpty().trim()
        when {
            voter.isBlank() -> return c.text(400, "votant manquant")
            stars !in 0..5 -> return c.text(400, "étoiles hors 0..5")
            review.length > 200 -> return c.text(400, "avis de plus de 200 caractères")
            stars == 0 && review.isEmpty() -> votes.remove(voter)
            else -> votes[voter] = Vote(stars, review, body["name"]?.jsonPrimitive?.content.orEmpty(), System.currentTimeMillis())
        }
        c.json(200, rating(votes, voter))
    }
}
