package workout.fitness.health.utils

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall
import workout.fitness.health.R

object ViewUtils {
    fun getHighlightColor(context: Context): Int = ContextCompat.getColor(context, R.color.colorAccent)

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showNativeAd(adView: NativeAdViewAppWall, visible: Boolean) {
        setVisible(adView, visible)
    }
}
