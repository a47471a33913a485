/*
 * Contract for billing: nullable monthly and yearly SKU details, a selected plan, purchase status,
 * an Observable of progress events and a call that starts billing.
 */
package workout.fitness.health.d

import com.anjlab.android.iab.v3.SkuDetails
import io.reactivex.Observable
import workout.fitness.health.activities.BaseMainActivity

interface BillingCallback {
    val monthlySku: SkuDetails?
    val yearlySku: SkuDetails?
    fun observePurchases(): Observable<BaseMainActivity.ProgressEvent>
    val selectedPlan: BaseMainActivity.ProgressEvent?
    val isPurchased: Boolean
    fun startBilling()
}
