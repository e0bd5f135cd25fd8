package calbelio.komposeauth.login.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.kyc.data.UrlResponse
import calbelio.komposeauth.login.domain.AuthClient

public class AuthClientImpl : AuthClient {

    // Fetches the third-factor KYC URL and maps the response or any failure to a Result.
    override suspend fun fetchThirdFactorKycUrl(): Result<UrlResponse> {
        return try {
            val urlResponse: HttpResponse = httpClient.get("$authUrl/third-factor-kyc")
            // Only 2xx statuses try to parse UrlResponse.
            if (urlResponse.status.value in 200..299) {
                try {
                    val response = urlResponse.body<UrlResponse>()
                    Result.Success(response)
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    // A 2xx body that fails to parse as UrlResponse also goes to
                    // catchErrorResponse rather than throwing.
                    urlResponse.catchErrorResponse()
                }
            } else {
                urlResponse.catchErrorResponse()
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so coroutine cancellation propagates instead of
            // becoming a Result.Error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }
}
