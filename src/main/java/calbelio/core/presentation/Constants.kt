/*
 * Named Compose colour constants, visible only inside this module.
 */
package calbelio.core.presentation

import androidx.compose.ui.graphics.Color

internal val GREEN = Color(0xFF4caf50)
internal val ORANGE = Color(0xFFff9800)
internal val RED = Color(0xFFF44336)
