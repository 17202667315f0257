package tv.soldefen.plex.auth

/** Un code PIN plex.tv ; [authToken] arrive une fois le code validé. */
data class PinChallenge(val id: Long, val code: String, val authToken: String? = null)

/**
 * Connexion par code PIN plex.tv (propriété `soldefen.plextv`, défaut https://plex.tv ; page de
 * connexion `soldefen.plexapp`, défaut https://app.plex.tv).
 */
class PinAuthClient(private val clientId: String) {
    /** POST {plextv}/api/v2/pins (strong=true : code long pour le navigateur et le QR code). */
    fun createPin(strong: Boolean = false): PinChallenge = TODO()

    /** GET {plextv}/api/v2/pins/{id}?code={code} ; authToken non nul une fois le code validé. */
    fun poll(id: Long, code: String): PinChallenge? = TODO()

    /** {plexapp}/auth#?clientID=..&code=..&context%5Bdevice%5D%5Bproduct%5D=Soldefen */
    fun webAuthUrl(code: String): String = TODO()
}
