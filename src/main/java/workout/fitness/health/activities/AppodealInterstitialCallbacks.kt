/*
 * Tells the AdCallback when an interstitial ad is closed. The callback is held weakly, so nothing
 * happens once it is gone or when none was given.
 */
package workout.fitness.health.activities

import com.appodeal.ads.InterstitialCallbacks
import java.lang.ref.WeakReference
import workout.fitness.health.interfaces.AdCallback

class AppodealInterstitialCallbacks(private val callback: WeakReference<AdCallback>?) : InterstitialCallbacks {
    override fun onInterstitialClosed() {
        callback?.get()?.onAdClosed()
    }
}
