/*
 * Checks the bearer setup that installKomposeAuth adds to a client. It tests which hosts get the
 * stored token, that a 401 leads to a refresh whose new pair is stored, and that the Flow overload
 * follows the latest URL. All tests share the preferences singleton and the stub server, and each
 * signs in first.
 */
package calbelio.komposeauth.core.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import calbelio.komposeauth.appClient
import calbelio.komposeauth.data
import calbelio.komposeauth.login.data.AuthClientImpl
import calbelio.komposeauth.login.data.AuthPreferencesImpl
import calbelio.komposeauth.serverUrl
import calbelio.komposeauth.signIn

class InstallKomposeAuthTest {
    private val preferences = AuthPreferencesImpl.getInstance()

    @Test
    fun tokenGoesToTheAuthAndResourceServersOnly() = runTest {
        // Answers with the Authorization header it was sent.
        val echo = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing { get("/api") { call.respondText(call.request.headers[HttpHeaders.Authorization] ?: "none") } }
        }.start(wait = false)
        // Port 0 lets the system choose a free port, which is read back here.
        val port = echo.engine.resolvedConnectors().first().port
        val client = appClient(listOf("http://127.0.0.1:$port"))
        // This makes the client send a token once. Signing in again stores a new pair, and the
        // next request must carry it. That holds because cacheTokens is false and the preferences
        // are read per request.
        signIn(AuthClientImpl(client, serverUrl)).fetchUserInfo().data()
        // A pair stored after the client has sent a token is the one it sends next.
        signIn(AuthClientImpl(client, serverUrl))
        assertEquals("Bearer ${preferences.accessToken}", client.get("http://127.0.0.1:$port/api").bodyAsText())
        assertEquals("none", client.get("http://localhost:$port/api").bodyAsText())
        echo.stop()
    }

    @Test
    fun refreshOn401StoresTheNewPair() = runTest {
        signIn()
        val refreshToken = preferences.refreshToken!!
        // This keeps the first two parts and replaces the last. The server knows no such token and
        // answers 401, which starts the refresh.
        val refused = preferences.accessToken!!.substringBeforeLast('.') + ".refused"
        preferences.saveTokens(refused, refreshToken)
        assertEquals("alice@example.com", AuthClientImpl(appClient(), serverUrl).fetchUserInfo().data().email)
        assertNotEquals(refused, preferences.accessToken)
        // The refresh returned a new refresh token as well, and it replaced the old one in the
        // preferences.
        assertNotEquals(refreshToken, preferences.refreshToken)
    }

    @Test
    fun flowFormUsesTheLatestUrl() = runTest {
        val url = MutableStateFlow("http://127.0.0.1:1")
        // This shares appClient's engine but installs only the Flow overload with no resource
        // servers, so the header depends on the auth URL alone.
        val client = HttpClient(appClient().engine) {
            // Unconfined runs the collector in the thread that emits, so the URL set below is
            // recorded without waiting on another dispatcher.
            installKomposeAuth(url, emptyList(), CoroutineScope(Dispatchers.Unconfined))
        }
        signIn()
        url.value = serverUrl
        // While the flow held port 1, serverUrl was not served. Now /me on serverUrl matches the
        // auth URL and gets the token.
        assertEquals("Bearer ${preferences.accessToken}", client.get("$serverUrl/me").call.request.headers[HttpHeaders.Authorization])
    }
}
