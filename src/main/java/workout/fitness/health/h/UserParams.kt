/*
 * Holds a user's sex, height, weight and birth year and derives a basal metabolic rate and a
 * per-second calorie rate from them, returning zero while any field is missing.
 */
package workout.fitness.health.h

import java.util.Calendar
import kotlin.math.max

data class UserParams(
        var isMale: Boolean = true,
        var height: Double = 0.0,
        var weight: Double = 0.0,
        var bornYear: Int = Calendar.getInstance().get(Calendar.YEAR) - 20
) {
    fun isComplete(): Boolean {
        return height > 0 && weight > 0 && bornYear > 0
    }

    fun isWeightMissing(): Boolean {
        return weight <= 0
    }

    fun calculateBmr(): Double {
        return if (isComplete()) {
            if (isMale) {
                // For a male with weight 70, height 175 and age 30: 700 + 1093.75 - 150 + 5 =
                // 1648.75.
                10 * weight + 6.25 * height - 5 * getAge() + 5
            } else {
                10 * weight + 6.25 * height - 5 * getAge() - 161
            }
        } else {
            0.0
        }
    }

    fun getCaloriesPerSecond(): Double {
        // Spreads the daily value over 86400 seconds, so 1648.75 gives about 0.0191; max clamps a
        // negative result to 0.0.
        return max(calculateBmr() / (24 * 3600), 0.0)
    }

    fun getAge(): Int {
        return Calendar.getInstance().get(Calendar.YEAR) - bornYear
    }
}
