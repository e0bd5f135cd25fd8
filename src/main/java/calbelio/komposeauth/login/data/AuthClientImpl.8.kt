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
import calbelio.komposeauth.kyc.data.PersonalInformation
import calbelio.komposeauth.login.domain.AuthClient

class AuthClientImpl : AuthClient {

    override suspend fun submitKycPersonalInfo(body: PersonalInformation): Result<KycResponse> = try {
        val response = httpClient.post("$authUrl/kyc/personal-info") { setBody(body) }
        // Only statuses 200 through 299 are read as KycResponse.
        if (response.status.value in 200..299) {
            // A 2xx body that does not parse as KycResponse goes to catchErrorResponse instead of
            // counting as success.
            try {
                Result.Success(response.body<KycResponse>())
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                catchErrorResponse(response)
            }
        } else {
            catchErrorResponse(response)
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a
        // Result.Error.
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        Result.Error(InfoMessage.Error(e.message ?: ""))
    }

}
