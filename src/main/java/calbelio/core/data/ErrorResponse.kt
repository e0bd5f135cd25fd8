package calbelio.core.data

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage

@Serializable
data class MessageResponse(val message: String)

private val json = Json { ignoreUnknownKeys = true }

/**
 * Reads the server's error body, {"message": …}, into Result.Error; a body without a message
 * gives the status text instead.
 */
suspend fun HttpResponse.catchErrorResponse(): Result<Nothing> {
    val message = try {
        json.decodeFromString<MessageResponse>(bodyAsText()).message
    } catch (e: IllegalArgumentException) {
        null
    }
    return Result.Error(InfoMessage.Error(message?.takeIf { it.isNotBlank() } ?: status.description))
}

@JvmName("catchErrorResponseOf")
suspend fun catchErrorResponse(response: HttpResponse): Result<Nothing> = response.catchErrorResponse()
