/*
 * Text for the user, tagged success, error or general; every variant carries only its text.
 */
package calbelio.core.presentation

sealed interface InfoMessage {
    val text: String

    data class Success(override val text: String) : InfoMessage

    data class Error(override val text: String) : InfoMessage

    data class General(override val text: String) : InfoMessage
}
