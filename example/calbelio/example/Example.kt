// The library as an app starts it: signs in to the auth server and shows the result in InfoDialog.
// Arguments: SERVER_URL USERNAME PASSWORD
package calbelio.example

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.core.presentation.wrapper.screenstate.InfoDialog
import calbelio.komposeauth.core.data.AuthStateHandler
import calbelio.komposeauth.core.data.installKomposeAuth
import calbelio.komposeauth.core.domain.Platform
import calbelio.komposeauth.login.data.AuthClientImpl
import calbelio.komposeauth.login.data.AuthPreferencesImpl
import calbelio.komposeauth.user.data.Credential

fun main(args: Array<String>) {
    // Destructuring reads the first three arguments and ignores any more. With fewer than three it
    // throws an index exception before anything starts.
    val (url, username, password) = args
    val httpClient = HttpClient {
        // ContentType.Any decodes JSON whatever content type the server replies with.
        // ignoreUnknownKeys lets replies carry fields the DTOs lack.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }, ContentType.Any) }
        defaultRequest { contentType(ContentType.Application.Json) }
        installKomposeAuth(url, listOf(url))
    }
    val authClient = AuthClientImpl(httpClient, url)
    // getInstance returns one shared instance, so the handler and the saveTokens call below work
    // on the same store.
    val authStateHandler = AuthStateHandler(AuthPreferencesImpl.getInstance(), authClient)
    val message = runBlocking {
        // The options are only printed, whether Success or Error, so a failure here does not stop
        // the login below.
        println("Login options: ${authClient.fetchLoginConfig(Platform.DESKTOP)}")
        when (val login = authClient.login(Credential(username, password))) {
            is Result.Error -> login.message
            is Result.Success -> {
                AuthPreferencesImpl.getInstance().saveTokens(login.data.accessToken, login.data.refreshToken)
                // The predicate only matches a non-null user, so the !! cannot fail. The wait ends
                // when the handler reports a user whose email equals the username given.
                val user = authStateHandler.currentUser.first { it.valueOrNull?.email == username }.valueOrNull!!
                InfoMessage.Success("Signed in as ${user.email}")
            }
        }
    }
    // With exitProcessOnExit false, application returns when the window closes, so the client is
    // still closed below.
    application(exitProcessOnExit = false) {
        Window(onCloseRequest = ::exitApplication, title = "Sign in") {
            MaterialTheme {
                InfoDialog(message) {
                    // Only a successful sign-in has a session to end. runBlocking holds the click
                    // handler until logout finishes, before the app exits.
                    if (message is InfoMessage.Success) runBlocking { authStateHandler.logout() }
                    exitApplication()
                }
            }
        }
    }
    httpClient.close()
}
