/*
 * Result of a call: Success holds the data, Error an InfoMessage.
 */
package calbelio.core.domain

import calbelio.core.presentation.InfoMessage

sealed interface Result<out D> {
    data class Success<out D>(val data: D) : Result<D>

    data class Error(val message: InfoMessage) : Result<Nothing>
}
