package calbelio.komposeauth.login.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.login.domain.AuthClient

class AuthClientImpl : AuthClient {

    override suspend fun fetchWebAuthnRegistrationOptions(): Result<String> {
        return try {
            val response = httpClient.post("$authUrl/webauthn/register/options")
            // Any status outside 2xx goes to catchErrorResponse before the body is read.
            if (response.status.value !in 200..299) {
                return response.catchErrorResponse()
            }
            try {
                Result.Success(response.body<String>())
            } catch (e: JsonConvertException) {
                // An unreadable body is reported as the server's error response
                e.printStackTrace()
                response.catchErrorResponse()
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation propagates instead of
            // being turned into a Result.Error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception without a message gives an empty error text.
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }
}
