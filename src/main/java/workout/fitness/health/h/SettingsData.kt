package workout.fitness.health.h

/**
 * Toggle flags that SettingsStore stores as JSON; these defaults apply before anything is saved.
 */
data class SettingsData (
    var soundEnabled: Boolean = true,
    var dontShowNotificationsDialog: Boolean = false,
    var dontShowUserParamsDialog: Boolean = false
)
