/*
 * Turns a duration into a rough relative-time label, ignoring its sign, in a spaced or a compact
 * form.
 */
package calbelio.core.presentation

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun Duration.asString(compact: Boolean = false): String {
    // Taking the absolute value makes a past duration and a future one of the same size give the
    // same label.
    val duration = absoluteValue
    val nowValue = if (compact) "now" else "just now"
    // Anything under ten minutes is reported as "now" or "just now" rather than as a count of
    // minutes.
    if (duration < 10.toDuration(DurationUnit.MINUTES)) {
        return nowValue
    }
    // The largest whole unit wins, so 90 minutes gives inWholeDays 0 and inWholeHours 1, which
    // yields "1 hr", or "1hr" when compact.
    duration.inWholeDays.takeIf { it >= 1 }?.let { return it.asString("day", compact) }
    duration.inWholeHours.takeIf { it >= 1 }?.let { return it.asString("hr", compact) }
    duration.inWholeMinutes.takeIf { it >= 1 }?.let { return it.asString("min", compact) }
    return nowValue
}

private fun Long.asString(
    unit: String,
    compact: Boolean,
): String = if (compact) {
    // In compact form days stay "d" with no plural ("3d"), while hours and minutes add an "s"
    // above one ("2hrs", "15mins").
    val unitLabel = if (unit == "hr") {
        if (this == 1L) "hr" else "hrs"
    } else if (unit == "day") {
        "d"
    } else if (unit == "min") {
        // for unit min
        if (this == 1L) "min" else "mins"
    } else {
        unit
    }
    "$this$unitLabel"
} else {
    // In spaced form the unit takes a plain "s" when the count is not one, as in "2 days" or "12
    // mins".
    val unitLabel = if (unit != "hr") {
        if (this == 1L) unit else "${unit}s"
    } else {
        if (this == 1L) "hr" else "hrs"
    }
    "$this $unitLabel"
}
