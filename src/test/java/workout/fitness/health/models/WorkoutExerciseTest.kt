/*
 * Checks WorkoutExercise progress for timed and counted exercises, and which picture an exercise
 * picks for the gender stored in the settings.
 */
package workout.fitness.health.models

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import workout.fitness.health.c.Gender
import workout.fitness.health.h.SettingsStore
import workout.fitness.health.retrofit.models.ExerciseDTO
import workout.fitness.health.retrofit.models.LocalizedFields

@RunWith(RobolectricTestRunner::class)
class WorkoutExerciseTest {
    private val dto = ExerciseDTO("squats", "images/m.png", "images/f.png", "https://example.org/v")
    private val fields = LocalizedFields("Squats", null)

    @Test
    fun progressFollowsTheTimeOfATimedExerciseAndIsWholeForRepetitions() {
        val timed = WorkoutExercise(dto, fields, 40, 0)
        // 10000 ms of a 40 s exercise is 0.25; 90000 ms is past the end and stays at 1.0.
        assertEquals(0.25, timed.progressAt(10000), 1e-9)
        assertEquals(1.0, timed.progressAt(90000), 0.0)
        // With 0 seconds and 12 repetitions, progress is whole at any time.
        assertEquals(1.0, WorkoutExercise(dto, fields, 0, 12).progressAt(3000), 0.0)
    }

    @Test
    fun pictureFollowsTheGenderSetting() {
        val store = SettingsStore(RuntimeEnvironment.getApplication())
        store.setGender(Gender.FEMALE)
        assertEquals("images/f.png", dto.urlBaseOnSettings)
        store.setGender(Gender.MALE)
        assertEquals("images/m.png", dto.urlBaseOnSettings)
    }
}
