package calbelio.komposeauth.login.domain

import kotlinx.coroutines.flow.Flow

/** Keeps the signed-in user's token pair. */
interface AuthPreferences {
    /** The JSON payload of the stored access token (a JWT), or null when none is stored. */
    val accessTokenPayload: Flow<String?>

    val accessToken: String?

    val refreshToken: String?

    /** Stores the pair that login or a refresh returned. */
    fun saveTokens(accessToken: String, refreshToken: String?)

    fun clear()
}
