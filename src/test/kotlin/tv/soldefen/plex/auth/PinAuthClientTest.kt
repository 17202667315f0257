/*
 * Checks the PIN sign-in flow against a local server that plays plex.tv. It covers creating a PIN
 * by POST, polling it by id and code until a token appears, and the strong variant that returns a
 * long code. It also checks the browser sign-in URL built from the "soldefen.plexapp" base.
 * Requests lacking the expected client id or product header get 401, so every call must send both.
 */
package tv.soldefen.plex.auth

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class PinAuthClientTest {
    private val plexTv = MockWebServer().apply { start() }
    private val auth = PinAuthClient("cid-1")

    @AfterTest
    fun stop() {
        plexTv.close()
        System.clearProperty("soldefen.plextv")
        System.clearProperty("soldefen.plexapp")
    }

    @Test
    fun `a PIN is created, then polled until its token comes`() {
        var polls = 0
        val strongSeen = mutableListOf<String?>()
        plexTv.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.headers["X-Plex-Client-Identifier"] != "cid-1" || request.headers["X-Plex-Product"] != "Soldefen") return MockResponse(401)
                val url = request.url
                return when {
                    request.method == "POST" && url.encodedPath == "/api/v2/pins" -> {
                        // Records the strong parameter of each creation, to show it is absent for
                        // a plain PIN and "true" for a strong one.
                        strongSeen += url.queryParameter("strong")
                        val code = if (url.queryParameter("strong") == "true") "LONGCODE12345678" else "ABCD"
                        MockResponse(201, body = """{"id": 123, "code": "$code", "authToken": null, "expiresIn": 900}""")
                    }
                    url.encodedPath == "/api/v2/pins/123" && url.queryParameter("code") == "ABCD" -> {
                        // Polls one and two answer a null token; the third and every later one
                        // carry "user-token".
                        val token = if (++polls >= 3) "\"user-token\"" else "null"
                        MockResponse(200, body = """{"id": 123, "code": "ABCD", "authToken": $token}""")
                    }
                    else -> MockResponse(404)
                }
            }
        }
        System.setProperty("soldefen.plextv", plexTv.url("/").toString())
        val pin = auth.createPin()
        assertEquals(123L to "ABCD", pin.id to pin.code)
        var token: String? = null
        // Polling stops once a token arrives, so of the five tries only three reach the server.
        repeat(5) { if (token == null) token = auth.poll(pin.id, pin.code)?.authToken }
        assertEquals("user-token", token)
        assertEquals(3, polls)
        assertEquals("LONGCODE12345678", auth.createPin(true).code)
        assertEquals(listOf(null, "true"), strongSeen)
        // An unknown PIN id gets 404, and poll returns null.
        assertNull(auth.poll(999, "ABCD"))

        System.setProperty("soldefen.plexapp", "http://127.0.0.1:9/app/")
        // The parameters follow "#?", and the brackets of context[device][product] are
        // percent-encoded.
        assertEquals(
            "http://127.0.0.1:9/app/auth#?clientID=cid-1&code=LONGCODE12345678&context%5Bdevice%5D%5Bproduct%5D=Soldefen",
            auth.webAuthUrl("LONGCODE12345678"),
        )
    }
}
