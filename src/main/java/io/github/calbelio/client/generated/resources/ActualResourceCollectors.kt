/*
 * Builds name-keyed maps of this module's Compose resources and exposes them as extension
 * properties on Res. Each map is built only once, the first time it is read, and the default lazy
 * delegate synchronises that first build. Only the drawable map receives entries, from the
 * collector function in the drawable file. The string, string-array, plural and font maps are
 * built empty.
 */
@file:OptIn(InternalResourceApi::class)

package io.github.calbelio.client.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesLazy: Map<String, DrawableResource> by lazy {
    buildMap {
        // Fills the map with every drawable the collector registers, keyed by short name, so it
        // holds "checked".
        _collectCommonMainDrawable0Resources(this)
    }
}

/**
 * Reading this property is what triggers the build above, and every later read returns the same
 * cached map.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> get() = allDrawableResourcesLazy

private val allStringResourcesLazy: Map<String, StringResource> by lazy {
    buildMap {
    }
}

internal val Res.allStringResources: Map<String, StringResource> get() = allStringResourcesLazy

private val allStringArrayResourcesLazy: Map<String, StringArrayResource> by lazy {
    buildMap {
    }
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> get() = allStringArrayResourcesLazy

private val allPluralStringResourcesLazy: Map<String, PluralStringResource> by lazy {
    buildMap {
    }
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> get() = allPluralStringResourcesLazy

private val allFontResourcesLazy: Map<String, FontResource> by lazy {
    buildMap {
    }
}

internal val Res.allFontResources: Map<String, FontResource> get() = allFontResourcesLazy
