/*
 * Counts finished workouts in RateManager and checks when it wants the rate prompt: not after two,
 * yes after the third, and never again once it is marked rated, however many more follow.
 */
package workout.fitness.health.h

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RateManagerTest {
    @Test
    fun promptOnlyAfterThreeWorkoutsAndNeverOnceRated() {
        val rateManager = RateManager.get(RuntimeEnvironment.getApplication())
        rateManager.incrementDoneWorkouts()
        rateManager.incrementDoneWorkouts()
        assertFalse(rateManager.shouldShowRateDialog())
        rateManager.incrementDoneWorkouts()
        assertTrue(rateManager.shouldShowRateDialog())
        // Marking the app rated wins over the count: a fourth workout still gives false.
        rateManager.markRated()
        rateManager.incrementDoneWorkouts()
        assertFalse(rateManager.shouldShowRateDialog())
    }
}
