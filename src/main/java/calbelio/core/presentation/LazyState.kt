/*
 * Loading-or-loaded state; Loaded may hold null, so valueOrThrow fails for both Loading and a null
 * value.
 */
package calbelio.core.presentation

sealed class LazyState<out T> {
    object Loading : LazyState<Nothing>()

    data class Loaded<T>(val value: T?) : LazyState<T>()

    val isLoading get() = this is Loading

    val valueOrNull: T? get() = (this as? Loaded<T>)?.value

    val valueOrThrow: T get() = (this as Loaded<T>).value!!
}
