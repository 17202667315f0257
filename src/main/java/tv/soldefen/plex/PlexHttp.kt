package tv.soldefen.plex

import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Réponse HTTP hors 2xx : [code] est le statut renvoyé par le pair. */
class PlexHttpException(val code: Int, message: String) : IOException(message)

/** Décodeur commun : les champs inconnus sont ignorés, un null prend la valeur par défaut. */
internal val plexJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = true
    explicitNulls = false
}

/** Corps vide des PUT/POST sans contenu. */
internal val emptyBody: RequestBody = ByteArray(0).toRequestBody()

/** Adresse lue dans la propriété système [name] à chaque requête (les tests la changent), sans « / » final. */
internal fun address(name: String, default: String): String =
    System.getProperty(name)?.trim().orEmpty().ifBlank { default }.trimEnd('/')

/**
 * Requête vers [url] avec les en-têtes X-Plex-* de [PlexHeaders], l'identifiant d'appareil
 * [clientId] et, s'il n'est pas vide, le jeton [token] en X-Plex-Token.
 */
internal fun plexRequest(url: HttpUrl, clientId: String, token: String = ""): Request.Builder {
    val h = Headers.Builder()
        .add("Accept", "application/json")
        .add("User-Agent", "${PlexHeaders.PRODUCT}/${PlexHeaders.version}")
        .add("X-Plex-Product", PlexHeaders.PRODUCT)
    listOf(
        "X-Plex-Version" to PlexHeaders.version,
        "X-Plex-Platform" to PlexHeaders.platform,
        "X-Plex-Platform-Version" to PlexHeaders.platformVersion,
        "X-Plex-Device" to PlexHeaders.device,
        // Le nom de l'ordinateur peut porter des accents : okhttp les refuse sans « unsafe ».
        "X-Plex-Device-Name" to PlexHeaders.deviceName,
        "X-Plex-Client-Identifier" to clientId,
        "X-Plex-Token" to token,
    ).forEach { (name, value) -> if (value.isNotBlank()) h.addUnsafeNonAscii(name, value) }
    return Request.Builder().url(url).headers(h.build())
}

/** Exécute [request] (bloquant) et rend le corps ; une réponse hors 2xx lève [PlexHttpException]. */
internal fun OkHttpClient.fetch(request: Request): String =
    newCall(request).execute().use { r ->
        if (!r.isSuccessful) {
            // L'adresse sans sa requête : rien de confidentiel dans le message.
            val where = request.url.newBuilder().query(null).build()
            throw PlexHttpException(r.code, "HTTP ${r.code} : ${request.method} $where")
        }
        r.body.string()
    }

/** [block], ou null si le pair répond 404. */
internal inline fun <T> nullOn404(block: () -> T): T? =
    try {
        block()
    } catch (e: PlexHttpException) {
        if (e.code == 404) null else throw e
    }
