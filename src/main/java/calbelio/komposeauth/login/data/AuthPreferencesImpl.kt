/*
 * Keeps the token pair in java.util.prefs under one node and mirrors the decoded payload of the
 * access token in a StateFlow. Reads go straight to the preferences. Both writers are
 * synchronized, flush to the backing store and only then publish the new payload. A single lazy
 * instance is handed out, so every caller shares the same store and flow.
 */
package calbelio.komposeauth.login.data

import java.util.Base64
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import calbelio.komposeauth.login.domain.AuthPreferences

/** Stores the token pair in the user's java.util.prefs, so it outlives the process. */
class AuthPreferencesImpl private constructor() : AuthPreferences {
    private val prefs = Preferences.userRoot().node("calbelio/komposeauth")

    /**
     * This is seeded from the token a previous run left, so the flow starts with that user's
     * payload.
     */
    private val payload = MutableStateFlow(payloadOf(accessToken))

    override val accessTokenPayload = payload.asStateFlow()

    override val accessToken: String? get() = prefs.get(ACCESS_TOKEN, null)

    override val refreshToken: String? get() = prefs.get(REFRESH_TOKEN, null)

    @Synchronized
    override fun saveTokens(accessToken: String, refreshToken: String?) {
        prefs.put(ACCESS_TOKEN, accessToken)
        if (refreshToken != null) prefs.put(REFRESH_TOKEN, refreshToken) else prefs.remove(REFRESH_TOKEN)
        prefs.flush()
        payload.value = payloadOf(accessToken)
    }

    @Synchronized
    override fun clear() {
        // This removes every key in the node, not only the two token keys.
        prefs.clear()
        prefs.flush()
        payload.value = null
    }

    companion object {
        private const val ACCESS_TOKEN = "access_token"
        private const val REFRESH_TOKEN = "refresh_token"
        private val instance by lazy { AuthPreferencesImpl() }

        fun getInstance(): AuthPreferences = instance

        /** The middle, base64url part of a JWT, decoded; null when the token has no such part. */
        private fun payloadOf(token: String?): String? = token?.split('.')?.getOrNull(1)?.let {
            // A second part that is not valid base64url gives null instead of throwing. Text that
            // is not JSON still passes through here.
            runCatching { Base64.getUrlDecoder().decode(it).decodeToString() }.getOrNull()
        }
    }
}
