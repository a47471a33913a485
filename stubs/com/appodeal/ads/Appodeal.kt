// Stand-in for the Appodeal ad SDK (com.appodeal.ads), an ad service that is not rebuilt here: every
// call the app makes is accepted, and no ad is ever loaded or shown.
package com.appodeal.ads

import android.app.Activity
import android.content.Context

object Appodeal {
    fun initialize(activity: Activity, appKey: String, adTypes: Int, consent: Boolean) {}

    fun disableNetwork(context: Context, network: String) {}

    fun setBannerViewId(viewId: Int) {}

    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks) {}

    fun onResume(activity: Activity, adTypes: Int) {}

    fun cache(activity: Activity, adTypes: Int) {}

    /**
     * Always false in this stub, whereas Appodeal reports whether an ad of these types has loaded.
     */
    fun isLoaded(adTypes: Int): Boolean = false

    fun show(activity: Activity, adTypes: Int): Boolean = false

    fun hide(activity: Activity, adTypes: Int) {}

    fun getAvailableNativeAdsCount(): Int = 0

    fun getNativeAds(count: Int): List<NativeAd> = emptyList()
}

/**
 * A loaded native ad; none is ever loaded here.
 */
interface NativeAd

interface InterstitialCallbacks {
    fun onInterstitialClosed()
}
