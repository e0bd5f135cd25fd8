package calbelio.komposeauth.login.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.user.data.ProfileResponse
import calbelio.komposeauth.user.data.UpdateProfileRequest

class AuthClientImpl(
    val httpClient: HttpClient,
    val authUrl: String
) : AuthClient {

    // Posts the profile update; a 2xx body becomes Success, anything else is mapped to an error Result.
    override suspend fun updateProfile(request: UpdateProfileRequest): Result<ProfileResponse> {
        try {
            val response: HttpResponse = httpClient.post("$authUrl/update-profile") {
                setBody(request)
            }
            return if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<ProfileResponse>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    // A 2xx reply whose body fails to parse as ProfileResponse goes through the
                    // same error-response mapping as a non-2xx status.
                    response.catchErrorResponse()
                }
            } else response.catchErrorResponse()
        } catch (e: CancellationException) {
            // Cancellation must propagate to the caller; otherwise the generic Exception catch
            // below would turn it into an error Result.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network error, becomes an Error carrying the
            // exception's message.
            e.printStackTrace()
            return Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }
}
