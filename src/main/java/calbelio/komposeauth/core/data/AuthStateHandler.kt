/*
 * Keeps the signed-in user as an observable state that starts as Loading and becomes Loaded once
 * the user is known. On construction it collects the stored access-token payload in its own
 * background scope. Each emitted payload is decoded into a user, or becomes null if it is absent
 * or cannot be decoded. That value is then passed to updateCurrentUser, which refreshes the user
 * from the server. Logout clears the stored preferences only after the server confirms it.
 */
package calbelio.komposeauth.core.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import calbelio.core.domain.Result
import calbelio.core.presentation.LazyState
import calbelio.komposeauth.core.domain.AuthUser
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.login.domain.AuthPreferences

internal class AuthStateHandler(
    private val authPreferences: AuthPreferences,
    private val authClient: AuthClient,
) {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Stays Loading until the first payload has been handled; Loaded(null) means no user is signed
     * in.
     */
    private val _currentUser = MutableStateFlow<LazyState<AuthUser?>>(LazyState.Loading)
    val currentUser = _currentUser.asStateFlow()

    // when token is updated, then update local data and fetch user info
    init {
        authPreferences.accessTokenPayload
            .onEach { serializedUser ->
                val currentUser = serializedUser?.let {
                    try {
                        json.decodeFromString<AuthUser>(it)
                    } catch (ex: SerializationException) {
                        ex.printStackTrace()
                        // A payload that cannot be decoded is wiped from storage, and the code
                        // continues with no local user.
                        authPreferences.clear()
                        null
                    }
                }
                updateCurrentUser(currentUser)
            }.launchIn(scope)
    }

    /**
     * A non-null fallback is published before the network call, so observers see the stored user
     * at once. For example, with stored user A, a failed fetch leaves Loaded(A) and a successful
     * fetch of B gives Loaded(B). With a null fallback and a failed fetch, the state becomes
     * Loaded(null).
     */
    suspend fun updateCurrentUser(fallbackUser: AuthUser? = null) {
        if (fallbackUser != null) {
            _currentUser.value = LazyState.Loaded(fallbackUser)
        }
        val currentUser = when (val fetchResult = fetchUserInfo()) {
            is Result.Error -> fallbackUser
            is Result.Success -> fetchResult.data
        }
        _currentUser.value = LazyState.Loaded(currentUser)
    }

    private suspend fun fetchUserInfo(): Result<AuthUser> {
        return when (val res = authClient.fetchUserInfo()) {
            is Result.Success -> {
                // Server roles get a prefix, so "admin" becomes "ROLE_admin".
                AuthUser(
                    roles = res.data.roles.map { "ROLE_$it" },
                    email = res.data.email,
                    familyName = res.data.familyName,
                    givenName = res.data.givenName,
                    kycVerified = res.data.kycVerified,
                    phoneNumberVerified = res.data.phoneNumberVerified,
                    picture = res.data.picture ?: "",
                    id = res.data.id,
                ).let { Result.Success(it) }
            }

            is Result.Error -> res
        }
    }

    suspend fun logout() {
        val res = authClient.logout()
        // If logout fails, the stored tokens are kept.
        if (res is Result.Success) authPreferences.clear()
    }
}
