package calbelio.komposeauth.login.data

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.core.data.OAuth2Response
import calbelio.komposeauth.core.domain.ResponseType
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.user.data.Credential

class AuthClientImpl : AuthClient {

    // Posts the credential and maps the response to a result.
    override suspend fun login(credential: Credential): Result<OAuth2Response> {

        return try {
            val response = httpClient.post("$authUrl/login") {
                parameter("responseType", ResponseType.TOKEN)
                setBody(credential)
            }
            // Only 2xx counts as success; any other status goes to error parsing.
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<OAuth2Response>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    // A 2xx body that won't parse as OAuth2Response is handled as an error
                    // response, not thrown.
                    catchErrorResponse(response)
                }
            } else {
                catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a login error in
            // the catch-all below.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // A null message yields empty error text.
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

}
