/*
 * JVM entry points that install the auth plugin on a Ktor client config, using the shared
 * preferences singleton.
 */
package calbelio.komposeauth.core.data

import io.ktor.client.HttpClientConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import calbelio.komposeauth.login.data.AuthPreferencesImpl

fun HttpClientConfig<*>.installKomposeAuth(authServerUrl: String, resourceServerUrls: List<String>) {
    installKomposeAuth(AuthPreferencesImpl.getInstance(), authServerUrl, resourceServerUrls)
}

/**
 * Takes the auth server URL as a flow and passes the caller's scope through.
 */
fun HttpClientConfig<*>.installKomposeAuth(
    authServerUrl: Flow<String>,
    resourceServerUrls: List<String>,
    scope: CoroutineScope,
) {
    installKomposeAuth(AuthPreferencesImpl.getInstance(), authServerUrl, resourceServerUrls, scope)
}
