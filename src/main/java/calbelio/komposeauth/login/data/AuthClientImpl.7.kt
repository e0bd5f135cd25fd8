package calbelio.komposeauth.login.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.kyc.data.KycResponse
import calbelio.komposeauth.login.domain.AuthClient

internal class AuthClientImpl : AuthClient {

    // A 404 means no KYC has been submitted yet, so it yields a successful null.
    override suspend fun fetchMyKyc(): Result<KycResponse?> {
        try {
            val response = getHttpClient().get("${getAuthUrl()}/kyc")
            if (response.status.value == 404) return Result.Success(null)
            // Must stay after the 404 check, since 404 falls outside 200..299.
            if (response.status.value !in 200..299) return catchErrorResponse(response)

            try {
                val kyc = response.body<KycResponse?>()
                return Result.Success(kyc)
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                // A 2xx body that fails to parse is handed to catchErrorResponse instead of
                // thrown.
                return catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates rather than becoming an Error result
            // below.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }
}
