package calbelio.komposeauth.login.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.core.data.LoginOptionsResponse
import calbelio.komposeauth.core.domain.Platform
import calbelio.komposeauth.login.domain.AuthClient

class AuthClientImpl(
    val httpClient: HttpClient,
    val authUrl: String
) : AuthClient {

    override suspend fun fetchLoginConfig(platform: Platform): Result<LoginOptionsResponse> {
        return try {
            val httpResponse = httpClient.get {
                url("$authUrl/login-options")
                // The platform is sent as its toString value.
                parameter("platform", platform)
            }
            // Only 200 through 299 count as success.
            if (httpResponse.status.value in (200..299)) {
                try {
                    Result.Success(httpResponse.body<LoginOptionsResponse>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    // A 2xx body that cannot be parsed as LoginOptionsResponse is handed to
                    // catchErrorResponse, the same as a non-2xx status, so a malformed success
                    // still returns a Result.
                    catchErrorResponse(httpResponse)
                }
            } else catchErrorResponse(httpResponse)
        } catch (e: CancellationException) {
            // cancellation must propagate to the caller
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception with no message gives an error with empty text.
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }

}
