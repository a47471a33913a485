// Stand-in for the RateMe library (com.androidsx.rateme), which no registry here serves: a small
// replacement written from this app's calls.
package com.androidsx.rateme

import android.os.Parcelable

/**
 * Told what the user did with the rate dialog, and the rating given.
 */
interface OnRatingListener : Parcelable {
    fun onRating(action: RatingAction?, rating: Float)

    enum class RatingAction {
        HIGH_RATING_WENT_TO_STORE,
        LOW_RATING_WENT_TO_FEEDBACK,
        DISMISSED_WITH_CROSS
    }
}
