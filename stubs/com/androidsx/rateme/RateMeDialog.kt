// Stand-in for the RateMe library (com.androidsx.rateme), which no registry here serves: a small
// replacement written from this app's calls.
package com.androidsx.rateme

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RatingBar

/**
 * Asks for a rating: four stars or more lead to the app's store page, fewer to a feedback mail;
 * the cross closes it. The listener hears the action and the rating.
 */
class RateMeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val listener = args.getParcelable<OnRatingListener>(KEY_LISTENER)
        val ratingBar = RatingBar(activity).apply {
            numStars = 5
            stepSize = 1f
        }
        return AlertDialog.Builder(activity)
            .setIcon(args.getInt(KEY_ICON))
            .setTitle(args.getString(KEY_APP_NAME))
            .setView(ratingBar)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val rating = ratingBar.rating
                val high = rating >= 4
                val uri = if (high) "market://details?id=" + args.getString(KEY_PACKAGE) else "mailto:" + args.getString(KEY_EMAIL)
                try {
                    startActivity(Intent(if (high) Intent.ACTION_VIEW else Intent.ACTION_SENDTO, Uri.parse(uri)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                listener?.onRating(if (high) OnRatingListener.RatingAction.HIGH_RATING_WENT_TO_STORE
                else OnRatingListener.RatingAction.LOW_RATING_WENT_TO_FEEDBACK, rating)
            }
            .setNegativeButton("\u2715") { _, _ ->
                listener?.onRating(OnRatingListener.RatingAction.DISMISSED_WITH_CROSS, ratingBar.rating)
            }
            .create()
    }

    class Builder(private val packageName: String, private val appName: String) {
        private var email: String? = null
        private var icon = 0
        private var listener: OnRatingListener? = null

        fun setFeedbackEmail(email: String) = apply { this.email = email }

        fun setIcon(icon: Int) = apply { this.icon = icon }

        fun setOnRatingListener(listener: OnRatingListener) = apply { this.listener = listener }

        fun build(): RateMeDialog {
            val dialog = RateMeDialog()
            dialog.arguments = Bundle().apply {
                putString(KEY_PACKAGE, packageName)
                putString(KEY_APP_NAME, appName)
                putString(KEY_EMAIL, email)
                putInt(KEY_ICON, icon)
                putParcelable(KEY_LISTENER, listener)
            }
            return dialog
        }
    }

    companion object {
        private const val KEY_PACKAGE = "package"
        private const val KEY_APP_NAME = "app_name"
        private const val KEY_EMAIL = "email"
        private const val KEY_ICON = "icon"
        private const val KEY_LISTENER = "listener"
    }
}
