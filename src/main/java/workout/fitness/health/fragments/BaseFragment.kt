/*
 * Gives every screen the main activity's shared pieces through casts of the activity. The
 * repository and settings come from its view model, along with the navigator, and billing and
 * WorkoutView come from the activity when it implements them. onCreateView reads the arguments
 * before inflating, and onViewCreated then runs the set-up hooks in a fixed order, so subclasses
 * override only the steps they need. The lifecycle drives onHidden, onSpeechSettingsChanged and
 * onPauseCleanup, and the navigator calls scrollToTop and updatePurchase. Shared dialogs cover
 * load errors, an exercise preview with its video, and the choice between the two subscriptions.
 */
package workout.fitness.health.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItems
import io.reactivex.disposables.CompositeDisposable
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityMain
import workout.fitness.health.activities.ActivityNavigator
import workout.fitness.health.activities.BaseMainActivity
import workout.fitness.health.d.BillingCallback
import workout.fitness.health.d.WorkoutView
import workout.fitness.health.database.entities.PurchaseState
import workout.fitness.health.h.SettingsStore
import workout.fitness.health.helpers.CipherHelper
import workout.fitness.health.models.WorkoutExercise
import workout.fitness.health.repository.Repository
import workout.fitness.health.views.ViewExercisePreview

/**
 * A screen of the main activity: reads its arguments, inflates its layout, sets up its views and
 * listeners, then loads its data; its subscriptions end with its view.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Cleared, not disposed, in onDestroyView, so the same container can take new subscriptions
     * when the view is made again.
     */
    val disposables = CompositeDisposable()

    /**
     * Throws if the activity is not an ActivityMain or its viewModel is still null, so it is only
     * usable while attached.
     */
    val repository: Repository
        get() = (activity as ActivityMain).viewModel!!.repository

    /**
     * Null instead of throwing when detached or hosted by another activity.
     */
    val navigator: ActivityNavigator?
        get() = (activity as? ActivityMain)?.navigator

    val workoutView: WorkoutView?
        get() = activity as? WorkoutView

    val billing: BillingCallback?
        get() = activity as? BillingCallback

    abstract fun getLayoutResId(): Int

    /**
     * Arguments are read first, so every later hook already has them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        readArguments(arguments)
        return inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are bound after the views are set up, and data loads last, once both are
        // ready.
        setupViews()
        bindListeners()
        onViewsInitialized()
        onLoadData()
    }

    open fun readArguments(bundle: Bundle?) {}

    open fun setupViews() {}

    open fun bindListeners() {}

    open fun onViewsInitialized() {}

    open fun onLoadData() {}

    open fun loadBlocks() {}

    open fun resetState() {}

    open fun onHidden() {}

    open fun scrollToTop() {}

    open fun refreshContent() {}

    open fun onSpeechSettingsChanged() {}

    open fun onDataBound() {}

    open fun onPauseCleanup() {}

    /**
     * Looks the view up on each call; null before onCreateView or after the view is gone.
     */
    open fun findViewCached(id: Int): View? = view?.findViewById(id)

    open fun clearViewCache() {}

    /**
     * True when the screen has used the back press itself.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * showError's retry button lands here, and loading runs again with the same views.
     */
    open fun onRetry() {
        onLoadData()
    }

    /**
     * Leaves the screen.
     */
    open fun resetPlan() {
        navigator?.navigateBack()
    }

    open fun updatePurchase(state: PurchaseState?, forcibly: Boolean) {
        // Both arguments are ignored here; subclasses that need them override this.
        refreshContent()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only hiding is passed on; being shown again calls no hook.
        if (hidden) onHidden()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a screen can pick up speech settings changed while it was away.
        onSpeechSettingsChanged()
    }

    override fun onPause() {
        super.onPause()
        onPauseCleanup()
    }

    override fun onDestroyView() {
        // Stops the subscriptions before the view goes, so their callbacks do not run against it
        // afterwards.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Throws instead of returning null, for code that must have the view.
     */
    fun requireView(): View = view ?: throw IllegalStateException("No view yet")

    /**
     * False when the activity is not a BillingCallback.
     */
    fun isPurchased(): Boolean = billing?.isPurchased == true

    fun getSettings(): SettingsStore = (activity as ActivityMain).viewModel!!.preferences

    fun getImageLoader(): CipherHelper = CipherHelper.getInstance(requireContext())

    fun showMessage(message: String) {
        // Does nothing when detached.
        Toast.makeText(context ?: return, message, Toast.LENGTH_SHORT).show()
    }

    fun showError() {
        MaterialDialog(context ?: return)
            .message(R.string.error_loading)
            .positiveButton(R.string.button_titles_retry) { onRetry() }
            .show()
    }

    fun openVideo(videoUrl: Uri?) {
        try {
            // A null URL opens nothing. When no app handles the intent, a message is shown
            // instead.
            startActivity(Intent(Intent.ACTION_VIEW, videoUrl ?: return))
        } catch (e: ActivityNotFoundException) {
            showMessage(getString(R.string.error_no_video_app))
        }
    }

    fun openExercise(position: Int, items: List<WorkoutExercise>) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_exercise_preview, null)
        // items[position] must exist; a bad position throws before any dialog opens.
        dialogView.findViewById<ViewExercisePreview>(R.id.view_exercise_preview).bind(items[position], object : ViewExercisePreview.PreviewListener {
            override fun onVideoClicked(videoUrl: Uri) {
                openVideo(videoUrl)
            }
        })
        MaterialDialog(requireContext()).customView(view = dialogView).positiveButton(R.string.button_titles_close).show()
    }

    /**
     * Offers the two subscriptions, by the store's titles where it gave them; a choice starts
     * billing.
     */
    fun showPurchaseDialog() {
        // No dialog is shown when the activity has no billing.
        val billing = billing ?: return
        val titles = listOf(billing.monthlySku?.title ?: getString(R.string.purchase_monthly),
            billing.yearlySku?.title ?: getString(R.string.purchase_yearly))
        MaterialDialog(requireContext())
            .title(R.string.purchase_title)
            .listItems(items = titles) { _, index, _ ->
                (billing as? BaseMainActivity)?.selectedPlan = BaseMainActivity.ProgressEvent(
                    if (index == 0) BaseMainActivity.SKU_MONTHLY else BaseMainActivity.SKU_YEARLY)
                billing.startBilling()
            }
            .show()
    }
}
