/*
 * Each setting is stored under its enum name and falls back to its default, so renaming a constant
 * changes its key and loses the stored value.
 */
package workout.fitness.health.constants

/**
 * The int settings kept by SettingsStore: rest and countdown in seconds, speech pitch and speed
 * (see SpeechDefaults), and the reminder's time in minutes after midnight and whether it is on (1).
 */
enum class SettingType(private val default: Int) {
    RestTime(20),
    CountDown(10),
    SpeechPitch(SpeechDefaults.defaultValue()),
    SpeechSpeed(SpeechDefaults.defaultValue()),
    /**
     * 19 * 60 = 1140 minutes, which is 19:00.
     */
    NotificationTime(19 * 60),
    NotificationEnabled(1);

    fun key(): String = name

    fun defaultValue(): Int = default
}
