/*
 * Checks that Duration.asString renders a duration as relative time, in a long and a compact form.
 */
package calbelio.core.presentation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

class DateTimeUtilsTest {
    @Test
    fun underTenMinutesIsNowInEitherDirection() {
        assertEquals("just now", (-9).minutes.asString())
        assertEquals("now", 9.minutes.asString(compact = true))
    }

    @Test
    fun largestWholeUnitWithSingularAndPlural() {
        // 90 minutes gives "1 hr", so the value is cut to the largest whole unit. -3 days gives "3
        // days", so the sign is dropped.
        assertEquals(listOf("10 mins", "1 hr", "2 hrs", "1 day", "3 days"),
            listOf(10.minutes, 90.minutes, 2.hours, 1.days, (-3).days).map { it.asString() })
        assertEquals(listOf("10mins", "1hr", "2hrs", "1d", "3d"),
            listOf(10.minutes, 90.minutes, 2.hours, 1.days, 3.days).map { it.asString(compact = true) })
    }
}
