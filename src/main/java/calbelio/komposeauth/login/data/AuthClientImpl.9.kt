package calbelio.komposeauth.login.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.kyc.data.DocumentInformation
import calbelio.komposeauth.kyc.data.KycResponse
import calbelio.komposeauth.login.domain.AuthClient

class AuthClientImpl : AuthClient {

    // Posts the document information to the KYC endpoint, returns the parsed response on
    // success, and otherwise reads the error response.
    override suspend fun submitKycDocuments(body: DocumentInformation): Result<KycResponse> {
        return try {
            val it = httpClient.post {
                url("$authUrl/kyc/documents")
                setBody(body)
            }
            // Any status outside 200..299, such as 404 or 500, skips body parsing and goes to the
            // error reader.
            if (it.status.value !in 200..299) {
                return it.catchErrorResponse()
            }

            try {
                Result.Success(it.body<KycResponse>())
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                // A successful status whose body can't be read as KycResponse also goes to the
                // error reader.
                it.catchErrorResponse()
            }
        } catch (e: CancellationException) {
            // Rethrown so the broad Exception catch below doesn't turn coroutine cancellation into
            // an error result.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

}
