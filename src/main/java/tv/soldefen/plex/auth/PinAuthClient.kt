package tv.soldefen.plex.auth

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import tv.soldefen.plex.PlexHeaders
import tv.soldefen.plex.address
import tv.soldefen.plex.emptyBody
import tv.soldefen.plex.fetch
import tv.soldefen.plex.nullOn404
import tv.soldefen.plex.plexJson
import tv.soldefen.plex.plexRequest

/** Un code PIN plex.tv ; [authToken] arrive une fois le code validé. */
@Serializable
data class PinChallenge(val id: Long, val code: String, val authToken: String? = null)

/**
 * Connexion par code PIN plex.tv (propriété `soldefen.plextv`, défaut https://plex.tv ; page de
 * connexion `soldefen.plexapp`, défaut https://app.plex.tv).
 */
class PinAuthClient(private val clientId: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun plexTv() = address("soldefen.plextv", "https://plex.tv")

    /** POST {plextv}/api/v2/pins (strong=true : code long pour le navigateur et le QR code). */
    fun createPin(strong: Boolean = false): PinChallenge {
        val url = "${plexTv()}/api/v2/pins".toHttpUrl().newBuilder()
            .apply { if (strong) addQueryParameter("strong", "true") }
            .build()
        return plexJson.decodeFromString<PinChallenge>(http.fetch(plexRequest(url, clientId).post(emptyBody).build()))
    }

    /** GET {plextv}/api/v2/pins/{id}?code={code} ; authToken non nul une fois le code validé. */
    fun poll(id: Long, code: String): PinChallenge? {
        val url = "${plexTv()}/api/v2/pins/$id".toHttpUrl().newBuilder().addQueryParameter("code", code).build()
        // 404 : code expiré ou inconnu.
        return nullOn404 { plexJson.decodeFromString<PinChallenge>(http.fetch(plexRequest(url, clientId).build())) }
    }

    /** {plexapp}/auth#?clientID=..&code=..&context%5Bdevice%5D%5Bproduct%5D=Soldefen */
    fun webAuthUrl(code: String): String =
        address("soldefen.plexapp", "https://app.plex.tv") + "/auth#?clientID=${enc(clientId)}&code=${enc(code)}" +
            "&context%5Bdevice%5D%5Bproduct%5D=${enc(PlexHeaders.PRODUCT)}"

    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
}
