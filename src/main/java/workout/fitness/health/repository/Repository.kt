/*
 * Wraps the ApiService calls and the AppDatabase, moving the work onto the IO scheduler.
 * getBlocks, getExercises and fromDatabase also deliver on the main thread through onMainThread.
 * getExerciseCatalog and getBlockCounts leave the delivering thread to the caller. start and stop
 * open and close the database around the main screen, and saveResult writes in the background
 * without reporting back.
 */
package workout.fitness.health.repository

import android.app.Application
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import workout.fitness.health.database.AppDatabase
import workout.fitness.health.database.entities.BlockCount
import workout.fitness.health.database.entities.WorkoutResult
import workout.fitness.health.fragments.ErrorLogger
import workout.fitness.health.models.WorkoutExercise
import workout.fitness.health.notificaitons.NotificationScheduler
import workout.fitness.health.retrofit.ApiService
import workout.fitness.health.retrofit.models.WorkoutsBlockDTO

/**
 * The app's data: the API's blocks and exercises, delivered on the main thread, and the stored
 * results.
 */
class Repository(private val api: ApiService, application: Application) {
    val database = AppDatabase(application)
    val notificationScheduler = NotificationScheduler(application)

    /**
     * Opens the database with the main screen; stop closes it, and a later call opens it again.
     */
    fun start() {
        // Touching writableDatabase opens the database on an IO thread; failures go to
        // ErrorLogger.
        Completable.fromAction { database.writableDatabase }.subscribeOn(Schedulers.io()).subscribe({}, ErrorLogger)
    }

    fun stop() {
        database.close()
    }

    fun getBlocks(): Single<List<WorkoutsBlockDTO>> = onMainThread(api.getBlocks())

    fun getExercises(source: String?): Single<List<WorkoutExercise>> = onMainThread(api.getExercises(source))

    /**
     * There is no observeOn here, so subscribers that touch views must switch to the main thread
     * themselves.
     */
    fun getExerciseCatalog(): Single<List<WorkoutExercise>> = api.getExerciseCatalog().subscribeOn(Schedulers.io())

    fun getBlockCounts(): Observable<BlockCount> {
        // No scheduler is set, so the query runs on the subscriber's thread. The list is then
        // emitted one BlockCount at a time.
        return Observable.fromCallable { database.workoutResultDao().blockCounts() }.flatMapIterable { it }
    }

    fun saveResult(result: WorkoutResult) {
        // Callers learn of neither the end nor a failure; a failure reaches only ErrorLogger.
        Completable.fromAction { database.workoutResultDao().insert(result) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, ErrorLogger)
    }

    /**
     * Runs the query on the database off the main thread and delivers its answer on it.
     */
    fun <T> fromDatabase(query: (AppDatabase) -> T): Single<T> = onMainThread(Single.fromCallable { query(database) })

    private fun <T> onMainThread(single: Single<T>): Single<T> {
        return single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
