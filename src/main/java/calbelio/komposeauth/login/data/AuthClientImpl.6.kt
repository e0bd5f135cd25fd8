package calbelio.komposeauth.login.data

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.user.data.SendOtpRequest

// This file shows part of the class AuthClientImpl: the OTP sending operation.
// It uses these members declared in the other parts:
//   val httpClient: HttpClient
//   val authUrl: String
class AuthClientImpl : AuthClient {

    /**
     * Posts the request to the send-otp endpoint; any failure other than cancellation is returned
     * as a Result.Error instead of being thrown.
     */
    override suspend fun sendOtp(request: SendOtpRequest): Result<HttpResponse> = try {
        val response = httpClient.post("$authUrl/send-otp") {
            setBody(request)
        }

        // Only 2xx statuses count as success, and the response is passed back without this code
        // reading its body.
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
        // Coroutine cancellation must propagate
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        // A null exception message becomes empty error text.
        Result.Error(InfoMessage.Error(e.message ?: ""))
    }

}
