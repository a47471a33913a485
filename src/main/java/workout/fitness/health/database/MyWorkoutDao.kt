/*
 * Adds and lists custom workouts. The id list is joined into one text column and split back on
 * reading.
 */
package workout.fitness.health.database

import android.content.ContentValues
import workout.fitness.health.database.models.MyWorkout

/**
 * The user's workouts, their exercise ids kept in order, separated by commas.
 */
class MyWorkoutDao(private val database: AppDatabase) {
    fun insert(name: String, exerciseIds: List<String>): Long {
        val values = ContentValues()
        values.put("name", name)
        values.put("exercises", exerciseIds.joinToString(","))
        // insertOrThrow throws when the insert fails instead of returning -1. The result is the
        // new row's id.
        return database.writableDatabase.insertOrThrow("my_workouts", null, values)
    }

    fun getAll(): List<MyWorkout> {
        val workouts = ArrayList<MyWorkout>()
        // Oldest first, by id.
        database.readableDatabase.rawQuery("SELECT id, name, exercises FROM my_workouts ORDER BY id", null).use {
            while (it.moveToNext()) {
                workouts.add(MyWorkout(MyWorkout.Workout(it.getLong(0), it.getString(1)), it.getString(2).split(",")))
            }
        }
        return workouts
    }
}
