package calbelio.komposeauth.login.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.core.data.CountryResponse
import calbelio.komposeauth.login.domain.AuthClient

class AuthClientImpl : AuthClient {
    val authUrl = "http://10.0.2.2:8084"
    val httpClient = HttpClient {
        install(ContentNegotiation) {
            val json = Json {
                // Extra fields in the server's JSON are skipped instead of failing decoding.
                ignoreUnknownKeys = true
            }
            // ContentType.Any decodes the body as JSON whatever Content-Type header the server
            // sends.
            json(json, ContentType.Any)
        }
        install(ResponseObserver) {
            onResponse { response ->
                println(response)
            }
        }
    }

    override suspend fun fetchCountries(): Result<List<CountryResponse>> {
        return try {
            val response = httpClient.get {
                url("$authUrl/countries.json")
            }
            if (response.status.value in 200..299) {
                try {
                    val result: List<CountryResponse> =
                        response.body<List<CountryResponse>>()
                    Result.Success(result)
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    // A 2xx body that does not parse as a country list is handled like an error
                    // response.
                    catchErrorResponse(response)
                }
            } else {
                catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception handler below, which would otherwise turn
            // coroutine cancellation into an error Result.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

}
