/*
 * Runs subscription billing through BillingProcessor and serves as the WorkoutView that screens
 * use for messages, dialogs and finishing. onBillingInitialized loads the owned purchases and both
 * subscription listings. Each purchase or restore then calls refreshPurchase, which recomputes
 * isPurchased from both subscriptions, hands the state to updatePurchase and emits on
 * purchaseEvents. The purchase dialog sets selectedPlan before calling startBilling, and the
 * store's answer comes back through onActivityResult.
 */
package workout.fitness.health.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.app.AlertDialog
import android.widget.Toast
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import workout.fitness.health.R
import workout.fitness.health.d.BillingCallback
import workout.fitness.health.d.WorkoutView
import workout.fitness.health.database.entities.PurchaseState

/**
 * The app's billing on the store's billing service. Where the store is missing, nothing is bought
 * and the user stays unpaid.
 */
abstract class BaseMainActivity : BaseActivity(), BillingCallback, BillingProcessor.IBillingHandler, WorkoutView {
    /**
     * Null when the store's billing service is missing; every use checks for that.
     */
    private var billingProcessor: BillingProcessor? = null
    /**
     * Subscribers get only the events emitted after they subscribe; nothing is replayed.
     */
    private val purchaseEvents = PublishSubject.create<ProgressEvent>()

    override var monthlySku: SkuDetails? = null
    override var yearlySku: SkuDetails? = null
    override var selectedPlan: ProgressEvent? = null
    override var isPurchased: Boolean = false

    /**
     * The subscription that a purchase is about.
     */
    class ProgressEvent(val sku: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BillingProcessor.isIabServiceAvailable(this)) {
            // No licence key is kept in the app.
            billingProcessor = BillingProcessor(this, null, this)
        }
    }

    override fun observePurchases(): Observable<ProgressEvent> = purchaseEvents

    fun isAdFree(): Boolean = isPurchased

    override fun startBilling() {
        // Nothing starts without a chosen plan.
        val sku = selectedPlan?.sku ?: return
        val processor = billingProcessor
        // Before onBillingInitialized the processor exists but is not ready, so the user is told
        // billing is unavailable.
        if (processor == null || !processor.isInitialized) {
            showMessage(getString(R.string.billing_unavailable))
            return
        }
        processor.subscribe(this, sku)
    }

    override fun onBillingInitialized() {
        val processor = billingProcessor ?: return
        processor.loadOwnedPurchasesFromGoogle()
        // Null where the store gives no listing, in which case the purchase dialog falls back to
        // its own titles.
        monthlySku = processor.getSubscriptionListingDetails(SKU_MONTHLY)
        yearlySku = processor.getSubscriptionListingDetails(SKU_YEARLY)
        // Reported under the monthly id even when only the yearly subscription is owned;
        // isPurchased covers both.
        refreshPurchase(SKU_MONTHLY)
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        refreshPurchase(productId)
    }

    override fun onPurchaseHistoryRestored() {
        refreshPurchase(SKU_MONTHLY)
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        showMessage(getString(R.string.billing_unavailable))
    }

    private fun refreshPurchase(sku: String) {
        val processor = billingProcessor ?: return
        // Either subscription counts, whatever sku the event is about.
        isPurchased = processor.isSubscribed(SKU_MONTHLY) || processor.isSubscribed(SKU_YEARLY)
        // forcibly is true on every refresh.
        updatePurchase(PurchaseState(sku, isPurchased), true)
        purchaseEvents.onNext(ProgressEvent(sku))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results that the processor does not claim go on to the default handling.
        if (billingProcessor?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // The processor is released together with the activity.
        billingProcessor?.release()
        super.onDestroy()
    }

    override fun finishView() {
        finish()
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showDialog(message: String, positiveTextId: Int, negativeTextId: Int, positiveListener: DialogInterface.OnClickListener?, negativeListener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(positiveTextId, positiveListener)
            .setNegativeButton(negativeTextId, negativeListener)
            .show()
    }

    companion object {
        /**
         * Subscription ids as the store knows them; refreshPurchase checks both.
         */
        const val SKU_MONTHLY = "workout_subscription_monthly"
        const val SKU_YEARLY = "workout_subscription_yearly"
    }
}
