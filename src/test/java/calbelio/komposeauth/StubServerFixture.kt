package calbelio.komposeauth

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import calbelio.core.domain.Result
import calbelio.komposeauth.core.data.installKomposeAuth
import calbelio.komposeauth.login.data.AuthClientImpl
import calbelio.komposeauth.login.data.AuthPreferencesImpl
import calbelio.komposeauth.user.data.Credential
import calbelio.stub.startStubAuthServer

/** One stand-in for all tests, with one user each test signs in as. */
val stub = startStubAuthServer("alice@example.com:secret")
val serverUrl = stub.first

/** A client built as an app builds it, sending the stored token to the given servers. */
fun appClient(resourceServerUrls: List<String> = listOf(serverUrl)) = HttpClient {
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }, ContentType.Any) }
    defaultRequest { contentType(ContentType.Application.Json) }
    installKomposeAuth(serverUrl, resourceServerUrls)
}

/** Clears the stored tokens, logs alice in and stores her pair, as an app does after login. */
suspend fun signIn(authClient: AuthClientImpl = AuthClientImpl(appClient(), serverUrl)): AuthClientImpl {
    AuthPreferencesImpl.getInstance().clear()
    val tokens = (authClient.login(Credential("alice@example.com", "secret")) as Result.Success).data
    AuthPreferencesImpl.getInstance().saveTokens(tokens.accessToken, tokens.refreshToken)
    return authClient
}

fun <T> Result<T>.data(): T = (this as? Result.Success ?: error("expected Success, got $this")).data
