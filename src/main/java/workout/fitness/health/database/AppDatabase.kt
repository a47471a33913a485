/*
 * Creates both tables on the first open and hands out one dao of each kind, and the daos reach the
 * database through this helper's readable and writable handles. A result row keeps its plan,
 * progress and elapsed times as JSON text, along with an optional program_id. onUpgrade does
 * nothing, so a version bump keeps the old tables as they are.
 */
package workout.fitness.health.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite database: the workout results (with their program) and the user's workouts.
 */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {
    private val workoutResultDao = WorkoutResultDao(this)
    private val myWorkoutDao = MyWorkoutDao(this)

    fun workoutResultDao(): WorkoutResultDao = workoutResultDao

    fun myWorkoutDao(): MyWorkoutDao = myWorkoutDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE workout_results (id INTEGER PRIMARY KEY AUTOINCREMENT, plan_name TEXT NOT NULL, " +
                "plan TEXT NOT NULL, start_time INTEGER NOT NULL, progress TEXT NOT NULL, elapsed TEXT NOT NULL, " +
                "completed INTEGER NOT NULL, program_id TEXT)")
        db.execSQL("CREATE TABLE my_workouts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, exercises TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val NAME = "workouts.db"
        private const val VERSION = 1
    }
}
