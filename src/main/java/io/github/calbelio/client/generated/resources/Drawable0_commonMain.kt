/*
 * Declares the "checked" drawable as a lazily created resource with a single variant that points
 * at its XML file. It also supplies the collector that adds the drawable to a map under its short
 * name.
 */
@file:OptIn(InternalResourceApi::class)

package io.github.calbelio.client.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This path prefix must match the one Res uses, or the drawable's file could not be located at
 * runtime.
 */
private const val MD: String = "composeResources/io.github.calbelio.client.generated.resources/"
@delegate:ResourceContentHash(1733573597)
internal val Res.drawable.checked: DrawableResource by lazy {
      DrawableResource(
        "drawable:checked",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/checked.xml", -1, -1),
    )
  )
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key "checked" is the name under which allDrawableResources exposes this drawable.
  map.put("checked", Res.drawable.checked)
}
