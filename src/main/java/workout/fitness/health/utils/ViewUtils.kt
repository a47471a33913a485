/*
 * Small view helpers for colors, visibility, the keyboard, disposal and sound playback. Each one
 * is stateless and works only on what it is passed.
 */
package workout.fitness.health.utils

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall
import io.reactivex.disposables.Disposable
import workout.fitness.health.R

object ViewUtils {
    fun getHighlightColor(context: Context): Int = ContextCompat.getColor(context, R.color.colorAccent)

    /**
     * Unlike getHighlightColor, it takes a nullable context, but it throws if the context is null.
     */
    fun getAccentColor(context: Context?): Int = ContextCompat.getColor(context!!, R.color.colorAccent)

    fun setVisible(view: View, visible: Boolean) {
        // GONE, not INVISIBLE, so a hidden view takes no space in its layout.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showNativeAd(adView: NativeAdViewAppWall, visible: Boolean) {
        setVisible(adView, visible)
    }

    fun hideKeyboard(activity: Activity) {
        // With no focused view there is no window token, so nothing is done.
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) disposable.dispose()
    }

    /**
     * Plays the sound from its start; a player that can no longer play is made anew from the
     * resource.
     */
    fun playSound(player: MediaPlayer, context: Context?, soundId: Int) {
        try {
            player.seekTo(0)
            player.start()
        } catch (e: IllegalStateException) {
            // A null context plays nothing, and create may also give null, in which case nothing
            // plays either.
            MediaPlayer.create(context ?: return, soundId)?.start()
        }
    }
}
