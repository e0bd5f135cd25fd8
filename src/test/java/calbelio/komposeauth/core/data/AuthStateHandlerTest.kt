package calbelio.komposeauth.core.data

import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import calbelio.core.presentation.LazyState
import calbelio.komposeauth.appClient
import calbelio.komposeauth.login.data.AuthClientImpl
import calbelio.komposeauth.login.data.AuthPreferencesImpl
import calbelio.komposeauth.serverUrl
import calbelio.komposeauth.signIn
import calbelio.komposeauth.user.data.UpdateProfileRequest

class AuthStateHandlerTest {
    private val preferences = AuthPreferencesImpl.getInstance()
    private val unreachable = AuthClientImpl(appClient(), "http://127.0.0.1:1")

    /**
     * This waits for the first Loaded state and returns its user, or null when the handler loaded
     * with no user.
     */
    private suspend fun AuthStateHandler.loaded() = currentUser.first { it is LazyState.Loaded }.valueOrNull

    @Test
    fun currentUserFromTheStoredTokenThenTheServer() = runTest {
        val client = signIn()
        // The token was issued before this change, so its payload lacks the name. Only the server
        // can give a user with familyName "Server".
        client.updateProfile(UpdateProfileRequest(familyName = "Server"))
        // Without the server, the stored token's payload is the user.
        assertEquals(listOf("ROLE_USER"), AuthStateHandler(preferences, unreachable).loaded()!!.roles)
        val handler = AuthStateHandler(preferences, client)
        // Waiting on familyName skips any earlier emission taken from the token payload.
        val user = handler.currentUser.first { it.valueOrNull?.familyName == "Server" }.valueOrNull!!
        assertEquals(listOf("ROLE_USER"), user.roles)
        assertEquals("alice@example.com", user.email)
        handler.logout()
        assertNull(preferences.accessToken)
        // Logout cleared the stored pair, so the same client now sends no Authorization header.
        assertNull(client.httpClient.get("$serverUrl/me").call.request.headers[HttpHeaders.Authorization])
        assertNull(handler.currentUser.first { it.valueOrNull == null }.valueOrNull)
        // The handler outlives the test: it must not refresh the tokens of the tests after it.
        client.httpClient.close()
    }

    @Test
    fun unreadablePayloadClearsPreferences() = runTest {
        signIn()
        val notJson = Base64.getUrlEncoder().encodeToString("not json".toByteArray())
        // Only the middle part matters here: it is valid base64url but not JSON, so the handler
        // must treat the payload as unreadable.
        preferences.saveTokens("e30.$notJson.sig", preferences.refreshToken)
        assertNull(AuthStateHandler(preferences, unreachable).loaded())
        assertNull(preferences.accessToken)
    }

    @Test
    fun failedLogoutKeepsPreferences() = runTest {
        signIn()
        // The logout call cannot reach the server and fails, and the stored pair is kept.
        AuthStateHandler(preferences, unreachable).logout()
        assertNotNull(preferences.accessToken)
    }
}
