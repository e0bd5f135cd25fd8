package calbelio.komposeauth.login.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.user.data.ProfileResponse

class AuthClientImpl(
    val httpClient: HttpClient,
    val authUrl: String
) : AuthClient {



    // Loads the signed-in user's profile; failures become an error Result, cancellation is rethrown.
    override suspend fun fetchUserInfo(): Result<ProfileResponse> {
        return try {
            val response = httpClient.get {
                url("$authUrl/me")
            }
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<ProfileResponse>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    // A 2xx response whose body does not decode as a profile is handled like an
                    // error response.
                    catchErrorResponse(response)
                }
            } else {
                catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Exception catch below, or coroutine cancellation would become
            // an error Result instead of propagating.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // A null exception message becomes an empty error text.
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }

}
