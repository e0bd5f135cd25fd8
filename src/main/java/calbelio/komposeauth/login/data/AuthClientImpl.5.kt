package calbelio.komposeauth.login.data

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.user.data.VerifyOtpRequest

@StabilityInferred(parameters = 0)
internal class AuthClientImpl : AuthClient {

    // Posts the request to the verify-otp endpoint and maps the response to a Result.
    override suspend fun verifyOtp(req: VerifyOtpRequest): Result<HttpResponse> {
        return try {
            val response = httpClient.post("$authUrl/verify-otp") {
                setBody(req)
            }
            // Only 2xx statuses count as success; any other status, including 3xx, goes to
            // catchErrorResponse.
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
        } catch (e: CancellationException) {
            // CancellationException is a subclass of Exception, so it is rethrown before the
            // general catch; otherwise coroutine cancellation would be turned into a Result.Error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // A null exception message becomes an empty error text.
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }
}
