package calbelio.komposeauth.core.data

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import calbelio.komposeauth.login.domain.AuthPreferences

/** The path under the auth server URL where a refresh token is exchanged for a new pair. */
const val REFRESH_TOKEN_PATH = "/refresh-token"

@Serializable
private data class RefreshTokenRequest(val refreshToken: String)

private val json = Json { ignoreUnknownKeys = true }

fun HttpClientConfig<*>.installKomposeAuth(
    authPreferences: AuthPreferences,
    authServerUrl: String,
    resourceServerUrls: List<String>,
) = installKomposeAuth(authPreferences, { authServerUrl }, resourceServerUrls)

/** Uses the latest URL that the flow, collected in the given scope, has given. */
fun HttpClientConfig<*>.installKomposeAuth(
    authPreferences: AuthPreferences,
    authServerUrl: Flow<String>,
    resourceServerUrls: List<String>,
    scope: CoroutineScope,
) {
    var latestUrl: String? = null
    authServerUrl.onEach { latestUrl = it }.launchIn(scope)
    installKomposeAuth(authPreferences, { latestUrl }, resourceServerUrls)
}

/**
 * Sends the stored access token to the auth server and the resource servers only, and on their 401
 * exchanges the stored refresh token for a new pair, which is stored before the call is retried.
 */
private fun HttpClientConfig<*>.installKomposeAuth(
    authPreferences: AuthPreferences,
    authServerUrl: () -> String?,
    resourceServerUrls: List<String>,
) {
    fun isServed(url: Url): Boolean {
        val text = url.toString()
        return (listOfNotNull(authServerUrl()) + resourceServerUrls).map { it.trimEnd('/') }.any {
            text.startsWith(it) && text.getOrNull(it.length) in listOf(null, '/', '?')
        }
    }
    install(Auth) {
        reAuthorizeOnResponse { it.status == HttpStatusCode.Unauthorized && isServed(it.call.request.url) }
        bearer {
            // The preferences are read on every request, so a newly stored or cleared pair applies at once.
            cacheTokens = false
            loadTokens { authPreferences.accessToken?.let { BearerTokens(it, authPreferences.refreshToken) } }
            sendWithoutRequest { isServed(it.url.build()) }
            refreshTokens {
                val url = authServerUrl() ?: return@refreshTokens null
                val refreshToken = authPreferences.refreshToken ?: return@refreshTokens null
                val response = client.post(url.trimEnd('/') + REFRESH_TOKEN_PATH) {
                    markAsRefreshTokenRequest()
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(RefreshTokenRequest(refreshToken)))
                }
                if (!response.status.isSuccess()) return@refreshTokens null
                val tokens = json.decodeFromString<OAuth2Response>(response.bodyAsText())
                val newTokens = BearerTokens(tokens.accessToken, tokens.refreshToken ?: refreshToken)
                authPreferences.saveTokens(newTokens.accessToken, newTokens.refreshToken)
                newTokens
            }
        }
    }
}
