/*
 * Reads blocks, plans and exercises from the repository that ViewModelMainActivity builds, and
 * checks how saved workout results are counted per plan and stored with a program. AppRule's
 * trampolines make every call finish on the test thread, so blockingGet returns at once.
 */
package workout.fitness.health.repository

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import workout.fitness.health.AppRule
import workout.fitness.health.database.entities.BlockCount
import workout.fitness.health.database.entities.WorkoutResult
import workout.fitness.health.models.Program
import workout.fitness.health.view_models.ViewModelMainActivity

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule
    val schedulers = AppRule()

    /**
     * The repository is built with the test instance, before the rule's before() runs; every call
     * on it happens inside the tests.
     */
    private val repository = ViewModelMainActivity(RuntimeEnvironment.getApplication()).repository

    @Test
    fun blocksAndAPlansExercisesComeFromTheAssets() {
        val blocks = repository.getBlocks().blockingGet()
        // Beginner's two plans are free; Advanced holds a single plan, and that plan is premium.
        assertEquals(listOf("Beginner", "Advanced"), blocks.map { it.name })
        assertEquals(listOf(false, false), blocks[0].plans.map { it.isPremium })
        assertTrue(blocks[1].plans.single().isPremium)

        val exercises = repository.getExercises(blocks[0].plans[0].source).blockingGet()
        assertEquals(listOf("Jumping jacks", "Squats", "Push-ups"), exercises.map { it.localizedFields.localizedName })
        // Only jumping jacks is timed; the other two exercises are counted in repetitions.
        assertEquals(listOf(true, false, false), exercises.map { it.isTimeBased() })
        assertEquals(4, repository.getExerciseCatalog().blockingGet().size)
    }

    @Test
    fun savedResultsAreCountedByPlanAndKeepTheirProgram() {
        val plans = repository.getBlocks().blockingGet()[0].plans
        repository.saveResult(WorkoutResult(doubleArrayOf(1.0), longArrayOf(30000), plans[0], 1))
        repository.saveResult(WorkoutResult(doubleArrayOf(0.5), longArrayOf(15000), plans[0], 2))
        val program = Program.fromBlock(repository.getBlocks().blockingGet()[0], plans[1])
        val result = WorkoutResult(doubleArrayOf(1.0), longArrayOf(40000), plans[1], 3)
        // insertWithProgram emits the new row id, which must be positive.
        val id = repository.database.workoutResultDao().insertWithProgram(result, program).blockingGet()
        assertTrue(id > 0)

        // Counts are grouped by plan name: two Full body results and one Abs result.
        assertEquals(setOf(BlockCount("Full body", 2), BlockCount("Abs", 1)),
            repository.getBlockCounts().toList().blockingGet().toSet())
        repository.database.readableDatabase.rawQuery(
            "SELECT program_id, completed FROM workout_results WHERE id = ?", arrayOf(id.toString())).use {
            assertTrue(it.moveToFirst())
            // The program is stored as the block name, a slash and the plan name.
            assertEquals("Beginner/Abs", it.getString(0))
            // completed was never set on this result, so it is stored as false.
            assertFalse(it.getInt(1) == 1)
        }
    }
}
