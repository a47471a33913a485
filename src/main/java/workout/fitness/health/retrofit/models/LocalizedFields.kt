package workout.fitness.health.retrofit.models

import java.io.Serializable

/**
 * An exercise's texts in the app's language: its name and the description that is spoken.
 */
data class LocalizedFields(
    val localizedName: String,
    val voiceText: String?
) : Serializable
