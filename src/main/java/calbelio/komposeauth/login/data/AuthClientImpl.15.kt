package calbelio.komposeauth.login.data

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.core.data.RegisterPublicKeyRequest
import calbelio.komposeauth.login.domain.AuthClient

class AuthClientImpl(
) : AuthClient {

    /**
     * Never throws except on cancellation: any other exception becomes Result.Error, and a 2xx
     * response is returned unread so the caller decodes the body.
     */
    override suspend fun registerPublicKey(request: RegisterPublicKeyRequest): Result<HttpResponse> =
        try {
            val response = httpClient.post {
                url("$authUrl/webauthn/register")
                setBody(request)
            }
            // Only 2xx responses count as success; anything else is read as an error response.
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response)
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    response.catchErrorResponse()
                }
            } else {
                // A non-2xx status is handed to catchErrorResponse to build the error result.
                response.catchErrorResponse()
            }
        } catch (e: CancellationException) {
            // Cancellation must reach the caller's coroutine.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception without a message yields an error with empty text.
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }

}
