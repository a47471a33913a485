/*
 * Describes a catalog exercise and chooses its picture and video link. The picture is chosen on
 * every read, so it follows a gender change in SettingsStore.
 */
package workout.fitness.health.retrofit.models

import android.net.Uri
import java.io.Serializable
import workout.fitness.health.c.Gender
import workout.fitness.health.h.SettingsStore

/**
 * A catalog exercise: its id, a picture for each gender (asset paths) and its video link.
 */
data class ExerciseDTO(
    val id: String,
    val maleImage: String,
    val femaleImage: String,
    val video: String
) : Serializable {
    /**
     * The picture for the gender in the user's settings.
     */
    val urlBaseOnSettings: String
        get() = if (SettingsStore.gender == Gender.MALE) maleImage else femaleImage

    /**
     * The string is parsed as it is; a malformed value still gives a Uri rather than an error.
     */
    fun videoUrl(): Uri = Uri.parse(video)
}
