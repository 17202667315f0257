/*
 * Keeps PINs only in memory, drops them on the next request of any kind once they are older than
 * lifetime, and ties every one to the single account of the description file. Unlike plex.tv,
 * where a signed-in user must approve a code, anyone who opens a pending code on the link or auth
 * page gives that PIN the account's token.
 */
package tv.soldefen.stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stands for plex.tv's sign-in service (a plain stand-in) and for the app.plex.tv sign-in page: PINs
 * (4 characters, or a long code with `strong=true`), authorized when the link page `/link?code=XXXX` or
 * the page `/auth#?…&code=…` (its script reads the URL fragment and calls `/api/v2/pins/authorize`) is
 * opened with their code; the account of the description file (`/api/v2/user`) and `/api/v2/resources`
 * naming the Plex Media Server stand-in, its connection on 127.0.0.1 and its access token.
 */
class PlexTv(private val lib: Library, private val pmsPort: Int) {
    private class Pin(val id: Long, val code: String, val client: String, val product: String, val created: Instant) {
        @Volatile var token: String? = null
    }

    private val pins = ConcurrentHashMap<Long, Pin>()
    private val ids = AtomicLong(1000)
    private val random = SecureRandom()
    private val account = lib.d.account
    private val lifetime = 1800L

    fun handle(c: Call) {
        pins.values.removeIf { it.created.plusSeconds(lifetime).isBefore(Instant.now()) }
        when (c.path) {
            "/api/v2/pins" -> if (c.method == "POST") create(c) else c.text(405, "POST attendu")
            "/api/v2/pins/authorize" -> authorize(c.query["code"])?.let { c.json(200, pin(it)) } ?: c.text(404, "code inconnu ou expiré")
            "/link" -> link(c)
            "/auth" -> c.html(200, page("Connexion", """<p id="m">Connexion en cours…</p>
                <noscript>Activez JavaScript, ou saisissez le code sur <a href="/link">la page de liaison</a>.</noscript>
                <script>
                const p = new URLSearchParams(location.hash.replace(/^#\??/, ''));
                fetch('/api/v2/pins/authorize?code=' + encodeURIComponent(p.get('code') || ''), {method: 'PUT'})
                  .then(r => document.getElementById('m').textContent = r.ok
                    ? 'Connecté en tant que ${esc(account.username)} : revenez à votre application.'
                    : 'Code inconnu ou expiré.');
                </script>"""))
            "/api/v2/user" -> if (signed(c)) c.json(200, obj("id" to account.id, "uuid" to "account-${account.id}",
                "username" to account.username, "title" to account.title.ifBlank { account.username }, "email" to account.email,
                "thumb" to "")) else c.text(401, "jeton refusé")
            "/api/v2/resources" -> if (signed(c)) c.json(200, json(listOf(resource()))) else c.text(401, "jeton refusé")
            else -> c.path.removePrefix("/api/v2/pins/").toLongOrNull()?.let { id -> poll(c, id) }
        }
    }

    /**
     * Unlike plex.tv, which accepts the token of any of its accounts, this checks only the one
     * token of the description file, taken from either the query or a header.
     */
    private fun signed(c: Call) = c.param("X-Plex-Token") == account.token

    private fun create(c: Call) {
        val strong = c.query["strong"] == "true"
        val letters = if (strong) "abcdefghijklmnopqrstuvwxyz0123456789" else "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..if (strong) 25 else 4).map { letters[random.nextInt(letters.length)] }.joinToString("")
        while (pins.values.any { it.code.equals(code, true) })
        val pin = Pin(ids.incrementAndGet(), code, c.header("X-Plex-Client-Identifier").orEmpty(),
            c.header("X-Plex-Product").orEmpty(), Instant.now())
        pins[pin.id] = pin
        c.json(201, pin(pin))
    }

    private fun poll(c: Call, id: Long) {
        val pin = pins[id]?.takeIf { p -> c.query["code"]?.let { it == p.code } ?: true }
        if (pin == null) c.text(404, "code inconnu ou expiré") else c.json(200, pin(pin))
    }

    /** Gives the pending PIN with [code] (any case) the account's token; null when there is none. */
    private fun authorize(code: String?): Pin? {
        val pin = pins.values.firstOrNull { it.code.equals(code?.trim(), true) && it.token == null } ?: return null
        pin.token = account.token
        println("[plextv] code ${pin.code} autorisé pour ${account.username} (${pin.product} ${pin.client})")
        return pin
    }

    private fun pin(p: Pin) = obj("id" to p.id, "code" to p.code, "product" to p.product, "trusted" to false,
        "clientIdentifier" to p.client, "expiresIn" to lifetime - (Instant.now().epochSecond - p.created.epochSecond),
        "createdAt" to p.created.toString(), "expiresAt" to p.created.plusSeconds(lifetime).toString(),
        "authToken" to (p.token?.let(::JsonPrimitive) ?: JsonNull))

    private fun resource() = obj("name" to lib.d.server.name, "product" to "Plex Media Server", "productVersion" to "stand-in",
        "platform" to "Linux", "clientIdentifier" to lib.d.server.machineIdentifier, "provides" to "server",
        "owned" to true, "accessToken" to lib.d.server.token, "publicAddress" to "127.0.0.1", "httpsRequired" to false,
        "presence" to true, "connections" to listOf(obj("protocol" to "http", "address" to "127.0.0.1", "port" to pmsPort,
            "uri" to "http://127.0.0.1:$pmsPort", "local" to true, "relay" to false, "IPv6" to false)))

    /** The link page: a form for the 4-character code; `?code=` authorizes it. */
    private fun link(c: Call) {
        val code = c.query["code"]
        val pin = code?.let { authorize(it) }
        val message = when {
            code == null -> "Saisissez le code affiché par votre appareil."
            pin == null -> "Code « ${esc(code)} » inconnu ou expiré."
            else -> "L'appareil ${esc(pin.product)} est lié au compte ${esc(account.username)}."
        }
        c.html(if (code != null && pin == null) 404 else 200, page("Lier un appareil", """<p>$message</p>
            <form method="get" action="/link"><input name="code" maxlength="4" autofocus placeholder="CODE"
            style="font-size:2em;width:5em;text-align:center;text-transform:uppercase"> <button>Lier</button></form>"""))
    }

    private fun page(title: String, body: String) = """<!doctype html><html lang="fr"><head><meta charset="utf-8">
        <title>$title</title></head><body style="font-family:sans-serif;background:#1B2026;color:#eee;text-align:center;
        padding-top:10vh"><h1>$title</h1>$body</body></html>"""
}
