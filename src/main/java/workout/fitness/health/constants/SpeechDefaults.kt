/*
 * One shared default gives pitch and speed the same middle value in SettingType.
 */
package workout.fitness.health.constants

/**
 * Speech pitch and speed are stored from 1 to 100; 50 is the normal one.
 */
object SpeechDefaults {
    fun defaultValue(): Int = 50
}
