/*
 * Gives Retrofit a Gson converter that turns JSON bodies into the model classes.
 */
package workout.fitness.health.retrofit

import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

object ApiConverterFactory {
    fun create(): Converter.Factory = GsonConverterFactory.create()
}
