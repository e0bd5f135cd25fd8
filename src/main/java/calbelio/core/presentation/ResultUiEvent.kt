/*
 * One-shot UI event type; Completed is currently its only case.
 */
package calbelio.core.presentation

sealed interface ResultUiEvent {
    data object Completed : ResultUiEvent
}
