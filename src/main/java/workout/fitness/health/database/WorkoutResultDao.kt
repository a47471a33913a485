/*
 * Stores each WorkoutResult as one row, with its plan and its progress and elapsed arrays turned
 * into JSON by Gson and read back the same way. The plan name is also kept as plain text so
 * results can be grouped and counted by it. insertWithProgram ties a result to a program and
 * defers the write to a Single; the other calls run on the caller's thread.
 */
package workout.fitness.health.database

import android.content.ContentValues
import com.google.gson.Gson
import io.reactivex.Single
import workout.fitness.health.database.entities.BlockCount
import workout.fitness.health.database.entities.WorkoutResult
import workout.fitness.health.models.Program
import workout.fitness.health.retrofit.models.WorkoutPlan

/**
 * Reads and writes workout results; the calls block, so callers run them off the main thread.
 */
class WorkoutResultDao(private val database: AppDatabase) {
    private val gson = Gson()

    /**
     * Returns the new row's id.
     */
    fun insert(result: WorkoutResult): Long {
        val values = ContentValues()
        // Kept apart from the JSON plan so that blockCounts can group on it.
        values.put("plan_name", result.plan.name)
        values.put("plan", gson.toJson(result.plan))
        values.put("start_time", result.startTime)
        values.put("progress", gson.toJson(result.progress))
        values.put("elapsed", gson.toJson(result.elapsed))
        // Stored as 1 or 0, and getAll compares it with 1.
        values.put("completed", result.completed)
        values.put("program_id", result.programId)
        return database.writableDatabase.insertOrThrow("workout_results", null, values)
    }

    fun insertWithProgram(result: WorkoutResult, program: Program): Single<Long> {
        return Single.fromCallable {
            // The program id is set on the caller's object when the Single runs, not at call time,
            // and nothing is written until the Single is subscribed.
            result.programId = program.id
            insert(result)
        }
    }

    /**
     * Newest first.
     */
    fun getAll(): List<WorkoutResult> {
        val results = ArrayList<WorkoutResult>()
        database.readableDatabase.rawQuery("SELECT plan, progress, elapsed, start_time, completed " +
                "FROM workout_results ORDER BY start_time DESC", null).use {
            while (it.moveToNext()) {
                // Column indexes follow the SELECT's order, not the table's: 0 plan, 1 progress, 2
                // elapsed, 3 start_time, 4 completed.
                val result = WorkoutResult(gson.fromJson(it.getString(1), DoubleArray::class.java),
                    gson.fromJson(it.getString(2), LongArray::class.java),
                    gson.fromJson(it.getString(0), WorkoutPlan::class.java), it.getLong(3))
                result.completed = it.getInt(4) == 1
                results.add(result)
            }
        }
        return results
    }

    /**
     * The days on which a result of the program was stored.
     */
    fun countProgramDays(programId: String): Int {
        // start_time is in milliseconds, so dividing by 1000 gives the seconds that unixepoch
        // expects. Results at 9:00 and 18:00 on the same local day count as 1.
        database.readableDatabase.rawQuery("SELECT COUNT(DISTINCT date(start_time / 1000, 'unixepoch', 'localtime')) " +
                "FROM workout_results WHERE program_id = ?", arrayOf(programId)).use {
            // A COUNT query always yields one row, so moveToFirst finds it; a program with no
            // results gives 0.
            it.moveToFirst()
            return it.getInt(0)
        }
    }

    fun blockCounts(): List<BlockCount> {
        val counts = ArrayList<BlockCount>()
        database.readableDatabase.rawQuery(
            "SELECT plan_name, COUNT(*) FROM workout_results GROUP BY plan_name", null
        ).use {
            // One entry per distinct plan name, in no set order.
            while (it.moveToNext()) counts.add(BlockCount(it.getString(0), it.getInt(1)))
        }
        return counts
    }
}
