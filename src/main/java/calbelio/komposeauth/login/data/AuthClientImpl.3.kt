package calbelio.komposeauth.login.data

import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.core.domain.ResponseType
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.user.data.Credential

class AuthClientImpl : AuthClient {
    override suspend fun login(
        credential: Credential,
        responseType: ResponseType
    ): Result<HttpResponse> {

        return try {

            val httpResponse = httpClient.post(urlString = "$authUrl/login") {
                parameter("responseType", responseType)
                setBody(credential)
            }
            // Only 2xx statuses count as success; any other status goes to catchErrorResponse.
            if (httpResponse.status.value in 200..299) {
                try {
                    Result.Success(httpResponse)
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    httpResponse.catchErrorResponse()
                }
            } else {
                httpResponse.catchErrorResponse()
            }

        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates; this catch must stay ahead of the
            // generic one, which would turn cancellation into a Result.Error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // A null exception message becomes empty error text.
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }



}
