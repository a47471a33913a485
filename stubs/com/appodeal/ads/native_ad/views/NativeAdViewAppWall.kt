// Stand-in for the Appodeal ad SDK's app wall view: no ad is ever loaded, so it stays empty.
package com.appodeal.ads.native_ad.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.appodeal.ads.NativeAd

class NativeAdViewAppWall(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Empty in this stub, whereas the SDK's view displays the ad.
     */
    fun setNativeAd(nativeAd: NativeAd) {}
}
