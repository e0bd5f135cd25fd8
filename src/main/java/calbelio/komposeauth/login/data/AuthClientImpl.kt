/*
 * Implements the AuthClient contract over Ktor, with one suspend method per auth, profile, OTP,
 * KYC, country or WebAuthn endpoint under authUrl. Every method follows the same path: send one
 * request, accept only a 2xx status, then decode the body (or return the raw HttpResponse), and
 * hand anything else to catchErrorResponse. Thrown exceptions become Result.Error carrying the
 * exception message, while coroutine cancellation is rethrown. All calls share the one httpClient,
 * whose JSON, logging and content-type setup applies to every request; logout also clears any
 * cached bearer token on that client.
 */
package calbelio.komposeauth.login.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.core.data.CountryResponse
import calbelio.komposeauth.core.data.LoginOptionsResponse
import calbelio.komposeauth.core.data.OAuth2Response
import calbelio.komposeauth.core.data.RegisterPublicKeyRequest
import calbelio.komposeauth.core.domain.Platform
import calbelio.komposeauth.core.domain.ResponseType
import calbelio.komposeauth.kyc.data.DocumentInformation
import calbelio.komposeauth.kyc.data.KycResponse
import calbelio.komposeauth.kyc.data.PersonalInformation
import calbelio.komposeauth.kyc.data.UpdateAddressDetailsRequest
import calbelio.komposeauth.kyc.data.UrlResponse
import calbelio.komposeauth.login.domain.AuthClient
import calbelio.komposeauth.user.data.Credential
import calbelio.komposeauth.user.data.ProfileResponse
import calbelio.komposeauth.user.data.SendOtpRequest
import calbelio.komposeauth.user.data.UpdateProfileRequest
import calbelio.komposeauth.user.data.VerifyOtpRequest

/**
 * Both constructor values have defaults. A caller-supplied HttpClient replaces the whole block
 * below, so its JSON, logging and content-type setup is lost unless the caller repeats it. authUrl
 * must not end in a slash, because each call appends a path that already starts with one, for
 * example "$authUrl/kyc".
 */
class AuthClientImpl(
    val httpClient: HttpClient = HttpClient {
        install(ContentNegotiation) {
            // With ignoreUnknownKeys, server fields that the response classes do not declare are
            // skipped, so extra properties do not cause a JsonConvertException.
            val json = Json {
                ignoreUnknownKeys = true
            }
            // Registering the converter for ContentType.Any makes responses decode as JSON
            // whatever Content-Type header the server sends.
            json(json, ContentType.Any)
        }
        /**
         * Prints every response the client receives, error statuses included, before the calling
         * method inspects it.
         */
        install(ResponseObserver) {
            onResponse { response ->
                println(response)
            }
        }
        // The calls set JSON bodies without a Content-Type, which ContentNegotiation needs.
        defaultRequest { contentType(ContentType.Application.Json) }
    },
    val authUrl: String = "http://10.0.2.2:8084",
) : AuthClient {

    // Sends the platform as a query parameter and decodes the login options the server returns for
    // it.
    override suspend fun fetchLoginConfig(platform: Platform): Result<LoginOptionsResponse> {
        return try {
            val httpResponse = httpClient.get {
                url("$authUrl/login-options")
                // parameter appends the value's toString() as "?platform=…"; a null value would be
                // skipped, but the Platform parameter here is non-null.
                parameter("platform", platform)
            }
            // The inclusive range accepts every 2xx status, so 200 and 204 both go on to decode,
            // while 199, 304 and 401 all go to catchErrorResponse.
            if (httpResponse.status.value in (200..299)) {
                try {
                    Result.Success(httpResponse.body<LoginOptionsResponse>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    // A 2xx body that does not match LoginOptionsResponse is not reported as
                    // success; the same response is passed to the error extractor.
                    catchErrorResponse(httpResponse)
                }
            } else catchErrorResponse(httpResponse)
        } catch (e: CancellationException) {
            // cancellation must propagate to the caller
            throw e
        } catch (e: Exception) {
            // Network, timeout and other non-cancellation failures end here. The
            // CancellationException clause above must stay first, because CancellationException is
            // itself an Exception and would otherwise be swallowed.
            e.printStackTrace()
            // A null exception message becomes an empty string, so the error can carry empty text.
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }

    // Posts the credential and maps the response to a result.
    override suspend fun login(credential: Credential): Result<OAuth2Response> {

        return try {
            val response = httpClient.post("$authUrl/login") {
                // This overload always asks for ResponseType.TOKEN and decodes the reply as
                // OAuth2Response; the overload below lets the caller choose the type.
                parameter("responseType", ResponseType.TOKEN)
                setBody(credential)
            }
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<OAuth2Response>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    catchErrorResponse(response)
                }
            } else {
                catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Returns the raw HttpResponse rather than a decoded model, so the caller reads the body in
    // whatever form the chosen responseType produces.
    override suspend fun login(
        credential: Credential,
        responseType: ResponseType
    ): Result<HttpResponse> {

        return try {

            val httpResponse = httpClient.post(urlString = "$authUrl/login") {
                parameter("responseType", responseType)
                setBody(credential)
            }
            if (httpResponse.status.value in 200..299) {
                try {
                    // The body is not read here. The caller decodes it later from the returned
                    // response.
                    Result.Success(httpResponse)
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    httpResponse.catchErrorResponse()
                }
            } else {
                httpResponse.catchErrorResponse()
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Loads the signed-in user's profile; failures become an error Result, cancellation is rethrown.
    override suspend fun fetchUserInfo(): Result<ProfileResponse> {
        return try {
            val response = httpClient.get {
                // The request adds no credentials of its own and carries only what the configured
                // HttpClient attaches.
                url("$authUrl/me")
            }
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<ProfileResponse>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    catchErrorResponse(response)
                }
            } else {
                catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }

    // Posts the request to the verify-otp endpoint and maps the response to a Result.
    override suspend fun verifyOtp(req: VerifyOtpRequest): Result<HttpResponse> {
        return try {
            val response = httpClient.post("$authUrl/verify-otp") {
                // setBody goes through ContentNegotiation, which serializes req to JSON because
                // defaultRequest marks it as application/json.
                setBody(req)
            }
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
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Same flow as verifyOtp, written as an expression body: the try/catch value is the function's
    // result.
    override suspend fun sendOtp(request: SendOtpRequest): Result<HttpResponse> = try {
        val response = httpClient.post("$authUrl/send-otp") {
            setBody(request)
        }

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
        Result.Error(InfoMessage.Error(e.message ?: ""))
    }

    // A 404 means no KYC has been submitted yet, so it yields a successful null.
    override suspend fun fetchMyKyc(): Result<KycResponse?> {
        try {
            val response = httpClient.get("$authUrl/kyc")
            // The 404 check must come before the 2xx check. Otherwise a missing KYC record would
            // fall through to catchErrorResponse and come back as an error.
            if (response.status == HttpStatusCode.NotFound) return Result.Success(null)
            if (response.status.value !in 200..299) return catchErrorResponse(response)

            try {
                // The decode target is nullable, so a null value in the body gives Success(null),
                // the same as a 404.
                return Result.Success(response.body<KycResponse?>())
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                return catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Posts the personal details and returns the updated KYC record that the server sends back.
    override suspend fun submitKycPersonalInfo(body: PersonalInformation): Result<KycResponse> = try {
        val response = httpClient.post("$authUrl/kyc/personal-info") { setBody(body) }
        if (response.status.value in 200..299) {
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
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        Result.Error(InfoMessage.Error(e.message ?: ""))
    }

    // Posts the document information to the KYC endpoint, returns the parsed response on
    // success, and otherwise reads the error response.
    override suspend fun submitKycDocuments(body: DocumentInformation): Result<KycResponse> {
        return try {
            val response = httpClient.post {
                url("$authUrl/kyc/documents")
                setBody(body)
            }
            if (response.status.value !in 200..299) {
                // This return leaves the whole function from inside the try expression. Only a 2xx
                // response reaches the decode step below.
                return response.catchErrorResponse()
            }

            try {
                Result.Success(response.body<KycResponse>())
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                response.catchErrorResponse()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    override suspend fun submitKycAddressDetails(body: UpdateAddressDetailsRequest): Result<KycResponse> {
        return try {
            val response = httpClient.post("$authUrl/kyc/address") {
                setBody(body)
            }
            if (response.status.value !in 200..299) {
                response.catchErrorResponse()
            } else {
                try {
                    Result.Success(response.body<KycResponse>())
                } catch (e: JsonConvertException) {
                    // An unparseable success body is reported through the error extractor
                    e.printStackTrace()
                    response.catchErrorResponse()
                }
            }
        } catch (e: Exception) {
            // Catching Exception and testing for CancellationException works the same as the
            // separate catch clause used elsewhere: cancellation is rethrown, and other failures
            // become Result.Error.
            if (e is CancellationException) throw e
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Fetches the third-factor KYC URL and maps the response or any failure to a Result.
    override suspend fun fetchThirdFactorKycUrl(): Result<UrlResponse> {
        return try {
            // Reads the KYC URL as a UrlResponse. The URL itself is handed back to the caller and
            // not opened here.
            val response: HttpResponse = httpClient.get("$authUrl/third-factor-kyc")
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<UrlResponse>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    response.catchErrorResponse()
                }
            } else {
                response.catchErrorResponse()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Decodes a JSON array into the list. An empty array gives Success(emptyList()), while a
    // non-array body goes to the JsonConvertException path.
    override suspend fun fetchCountries(): Result<List<CountryResponse>> {
        return try {
            val response = httpClient.get {
                url("$authUrl/countries.json")
            }
            if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<List<CountryResponse>>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    catchErrorResponse(response)
                }
            } else {
                catchErrorResponse(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Posts the profile update; a 2xx body becomes Success, anything else is mapped to an error Result.
    override suspend fun updateProfile(request: UpdateProfileRequest): Result<ProfileResponse> {
        try {
            val response: HttpResponse = httpClient.post("$authUrl/update-profile") {
                setBody(request)
            }
            // The if/else value is returned directly. Both branches produce a Result, so there is
            // no separate return for the error case.
            return if (response.status.value in 200..299) {
                try {
                    Result.Success(response.body<ProfileResponse>())
                } catch (e: JsonConvertException) {
                    e.printStackTrace()
                    response.catchErrorResponse()
                }
            } else response.catchErrorResponse()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    override suspend fun fetchWebAuthnRegistrationOptions(): Result<String> {
        return try {
            // The POST has no body, but defaultRequest still adds the JSON Content-Type header.
            val response = httpClient.post("$authUrl/webauthn/register/options")
            if (response.status.value !in 200..299) {
                return response.catchErrorResponse()
            }
            try {
                // The options come back as a String for the caller to pass on. They are not
                // decoded into a model here.
                Result.Success(response.body<String>())
            } catch (e: JsonConvertException) {
                // An unreadable body is reported as the server's error response
                e.printStackTrace()
                response.catchErrorResponse()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
    }

    // Returns the raw response, because a successful registration is judged by status alone and
    // the body is never decoded.
    override suspend fun registerPublicKey(request: RegisterPublicKeyRequest): Result<HttpResponse> =
        try {
            val response = httpClient.post {
                url("$authUrl/webauthn/register")
                setBody(request)
            }
            // Only 2xx responses count as success; anything else is read as an error response.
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
            // Cancellation must reach the caller's coroutine.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }

    override suspend fun logout(): Result<HttpResponse> {
        // The outcome is stored first so that clearing the token below happens after the request,
        // whether it succeeded, failed or threw. Cancellation is the exception: it is rethrown
        // before the token is cleared.
        val result: Result<HttpResponse> = try {
            val response = httpClient.get("$authUrl/logout")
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
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message ?: ""))
        }
        // Drop the cached bearer token once the logout call has completed
        val bearerProvider = httpClient.authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()
        bearerProvider?.clearToken()
        // The server's result is returned unchanged, so a failed logout still reports its error
        // even though the local token has already been cleared.
        return result
    }
}
