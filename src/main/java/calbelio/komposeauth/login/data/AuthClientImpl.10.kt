package calbelio.komposeauth.login.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.kyc.data.KycResponse
import calbelio.komposeauth.kyc.data.UpdateAddressDetailsRequest
import calbelio.komposeauth.login.domain.AuthClient

class AuthClientImpl : AuthClient {

    override suspend fun submitKycAddressDetails(body: UpdateAddressDetailsRequest): Result<KycResponse> {
        return try {
            val response = httpClient.post("$authUrl/kyc/address") {
                setBody(body)
            }
            // Only 2xx statuses are parsed as KycResponse; any other status goes straight to the
            // error extractor.
            if (response.status.value !in 200..299) {
                response.catchErrorResponse()
            } else {
                try {
                    val data = response.body<KycResponse>()
                    Result.Success(data)
                } catch (e: JsonConvertException) {
                    // An unparseable success body is reported through the error extractor
                    e.printStackTrace()
                    response.catchErrorResponse()
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops, instead of the
            // cancellation being turned into an ordinary Result.Error.
            if (e is CancellationException) throw e
            e.printStackTrace()
            // An exception without a message yields an empty error text.
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

}
