/*
 * Root accessor for this module's Compose resources. It resolves paths relative to a fixed
 * resource directory, and its nested objects serve as receivers for the typed resource properties.
 */
package io.github.calbelio.client.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  /**
   * Suspends while the bytes are read, so a path such as "drawable/checked.xml" must be passed
   * relative to the prefix.
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/io.github.calbelio.client.generated.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/io.github.calbelio.client.generated.resources/$path")

  /**
   * This object is empty and exists only as a receiver for extensions such as
   * Res.drawable.checked.
   */
  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
