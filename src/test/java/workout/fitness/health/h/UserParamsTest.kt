/*
 * Checks the basal metabolic rate UserParams computes and its spread over the seconds of a day.
 */
package workout.fitness.health.h

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

class UserParamsTest {
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    @Test
    fun bmrAndCaloriesPerSecondFollowTheParams() {
        val male = UserParams(true, 175.0, 70.0, year - 30)
        // 1648.75 = 10×70 + 6.25×175 − 5×30 + 5; the female figure is 166 lower, and 86400 is the
        // number of seconds in a day.
        assertEquals(1648.75, male.calculateBmr(), 1e-9)
        assertEquals(1648.75 / 86400, male.getCaloriesPerSecond(), 1e-12)
        assertEquals(1482.75, male.copy(isMale = false).calculateBmr(), 1e-9)
    }

    @Test
    fun incompleteOrNegativeParamsGiveZero() {
        assertEquals(0.0, UserParams(true, 175.0, 0.0).calculateBmr(), 0.0)
        assertEquals(0.0, UserParams(true, 0.0, 70.0).getCaloriesPerSecond(), 0.0)
        // At 100 years, 1 cm and 1 kg, the same arithmetic goes below zero, and the rate must come
        // out as 0.
        assertEquals(0.0, UserParams(false, 1.0, 1.0, year - 100).getCaloriesPerSecond(), 0.0)
    }
}
