/*
 * Operations a screen implements so other code can drive it: messages and dialogs, navigation,
 * keyboard and progress display, ads, and purchase state updates.
 */
package workout.fitness.health.d

import android.content.DialogInterface
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall
import workout.fitness.health.interfaces.AdCallback
import java.lang.ref.WeakReference
import workout.fitness.health.database.entities.PurchaseState
import workout.fitness.health.retrofit.models.WorkoutPlan

interface WorkoutView {

    fun showRateDialog()
    fun showWorkoutPlan(plan: WorkoutPlan)
    fun finishView()
    fun showMessage(message: String)
    /**
     * Either listener may be null, and the two button texts are passed as Int ids while the
     * message is a plain String.
     */
    fun showDialog(message: String, positiveTextId: Int, negativeTextId: Int, positiveListener: DialogInterface.OnClickListener?, negativeListener: DialogInterface.OnClickListener?)
    fun goBack()
    fun hideKeyboard()
    /**
     * The ad callback is held through a WeakReference, so passing it here does not keep that
     * callback object alive; the reference itself may also be null.
     */
    fun showInterstitial(adCallback: WeakReference<AdCallback>?)
    fun setProgress(index: Int)
    fun showAppWall(adView: NativeAdViewAppWall?)
    fun updatePurchase(purchase: PurchaseState?, forcibly: Boolean)

}
