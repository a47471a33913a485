/*
 * Declares the three Retrofit GET calls, each answering once as an RxJava Single.
 */
package workout.fitness.health.retrofit

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Url
import workout.fitness.health.models.WorkoutExercise
import workout.fitness.health.retrofit.models.WorkoutsBlockDTO

interface ApiService {
    /**
     * Paths are relative to the base URL, and in ApiInterceptor's asset mode they name asset
     * files.
     */
    @GET("blocks.json")
    fun getBlocks(): Single<List<WorkoutsBlockDTO>>

    /**
     * source is a plan's own file of exercises.
     */
    @GET
    fun getExercises(@Url source: String?): Single<List<WorkoutExercise>>

    @GET("exercises.json")
    fun getExerciseCatalog(): Single<List<WorkoutExercise>>
}
