package calbelio.komposeauth.login.data

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.login.domain.AuthClient

@StabilityInferred(parameters = 0)
class AuthClientImpl(
    val httpClient: HttpClient,
    val authUrl: String,
) : AuthClient {

    override suspend fun logout(): Result<HttpResponse> {
        val result: Result<HttpResponse> = try {
            val response = httpClient.get("$authUrl/logout") {
            }
            // Only 2xx statuses count as success. Anything else is mapped by catchErrorResponse.
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response)
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    response.catchErrorResponse()
                }
            } else {
                response.catchErrorResponse()
            }
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine actually stops instead of the cancellation
            // being reported as a logout error.
            if (e is CancellationException) throw e
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
        // Drop the cached bearer token once the logout call has completed
        val bearerProvider = httpClient.authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()
        // This runs after success, error status and exception alike. singleOrNull yields null when
        // zero or several bearer providers are installed, so then no token is cleared.
        bearerProvider?.clearToken()
        return result
    }
}
