/*
 * Runs the main screen: a five-tab bottom bar, an ActivityNavigator that swaps fragment
 * containers, and Appodeal banner, interstitial and app-wall ads. setupViewModel creates the view
 * model and navigator and starts the ads. onReady then builds the bar, starts the navigator,
 * handles the launching intent and starts the repository, which onDestroy stops. Navigation runs
 * as a loop: a tab tap goes through selectTab to the navigator, and the navigator reports each
 * change back through onContainerChanged. That callback syncs the bar, the banner and the selected
 * tab, and skipTabSelect stops this loop from navigating twice.
 */
package workout.fitness.health.activities

import android.app.NotificationManager
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.androidsx.rateme.OnRatingListener
import com.androidsx.rateme.RateMeDialog
import com.appodeal.ads.Appodeal
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.ashokvarma.bottomnavigation.BottomNavigationItem
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import kotlinx.android.synthetic.main.activity_main.*
import java.lang.ref.WeakReference
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityNavigator.ContainerType
import workout.fitness.health.database.entities.PurchaseState
import workout.fitness.health.fragments.BaseFragment
import workout.fitness.health.fragments.WorkoutPlanFragment
import workout.fitness.health.interfaces.AdCallback
import workout.fitness.health.d.WorkoutView
import workout.fitness.health.notificaitons.NotificationScheduler
import workout.fitness.health.h.RateManager
import workout.fitness.health.h.SettingsStore
import workout.fitness.health.retrofit.models.WorkoutPlan
import workout.fitness.health.utils.ExerciseUtils
import workout.fitness.health.utils.ViewUtils
import workout.fitness.health.view_models.ViewModelMainActivity

class ActivityMain : BaseMainActivity(), ActivityNavigator.NavigatorListener, WorkoutView {

    /**
     * Both stay null until setupViewModel runs. Every use goes through a safe call, so any call
     * made before then does nothing.
     */
    var viewModel: ViewModelMainActivity? = null
        private set
    var navigator: ActivityNavigator? = null
        private set

    // Set when the tab is selected from code, so the tab listener does not navigate a second time.
    private var skipTabSelect: Boolean = false

    /**
     * Marks the app as rated for every outcome except closing the dialog with the cross, so only
     * that dismissal leaves markRated uncalled.
     */
    private val ratingListener = object : OnRatingListener {
        override fun onRating(action: OnRatingListener.RatingAction?, rating: Float) {
            if (action != OnRatingListener.RatingAction.DISMISSED_WITH_CROSS) {
                RateManager.get(this@ActivityMain).markRated()
            }
        }

        // OnRatingListener extends Parcelable, so these members must be present. writeToParcel
        // writes nothing, so the listener carries no state through a parcel.
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel?, flags: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
    }

    /**
     * Returns early for a finishing activity, so a closing screen never starts navigation or the
     * repository. The bar is set up before the navigator starts, so any onContainerChanged call
     * that the start causes finds the bar already initialised.
     */
    override fun onReady() {
        if (isFinishing) return
        setupBottomBar()
        navigator?.start()
        // The launching intent is handled here; later intents are handled in onNewIntent.
        handleIntent(intent)
        viewModel?.let {
            it.repository?.start()
        }
    }

    /**
     * Builds the state that onReady, onDestroy and the callbacks read. ViewModelProviders returns
     * the same view model for this activity across configuration changes, while a new navigator is
     * made on each call.
     */
    override fun setupViewModel(): Any? {
        viewModel = ViewModelProviders.of(this).get(ViewModelMainActivity::class.java)
        navigator = ActivityNavigator(supportFragmentManager, this)
        initAds()
        return true
    }

    override fun onResume() {
        super.onResume()
        Appodeal.onResume(this, 4)
    }

    /**
     * The disableNetwork calls come before initialize, so the exclusions are already in place when
     * the SDK starts. The banner view id is also set first, because showAd relies on it.
     */
    private fun initAds() {
        Appodeal.disableNetwork(this, "adcolony")
        Appodeal.disableNetwork(this, "cheetah")
        Appodeal.disableNetwork(this, "yandex")
        Appodeal.disableNetwork(this, "unity_ads")
        Appodeal.disableNetwork(this, "chartboost")
        Appodeal.disableNetwork(this, "applovin")
        Appodeal.disableNetwork(this, "inmobi")
        Appodeal.disableNetwork(this, "facebook")
        Appodeal.disableNetwork(this, "vungle")
        Appodeal.disableNetwork(this, "mobvista")

        Appodeal.setBannerViewId(R.id.appodeal_banner_view)
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", 519, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel?.let {
            it.repository?.stop()
        }
    }

    /**
     * Sets one randomly chosen native ad on the app-wall view, but only when the ad type checked
     * is loaded and the list is not empty. Then it asks the SDK to cache more ads for the next
     * call. A null view gets no ad, but caching still runs.
     */
    override fun showAppWall(nativeAdView: NativeAdViewAppWall?) {
        if (!Appodeal.isLoaded(512)) {
            return
        }

        val nativeAdsList = Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount())
        if (ExerciseUtils.isEmpty(nativeAdsList)) {
            return
        }

        nativeAdView?.setNativeAd(nativeAdsList.random())
        Appodeal.cache(this, 512)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * FITNESS_ACTION_SETTINGS opens the notifications container, and FITNESS_ACTION_DELAY
     * postpones the schedule. Both cancel the notification with id 12354. Any other intent,
     * including one with no action, calls NotificationScheduler.schedule(0). A null intent does
     * nothing.
     */
    fun handleIntent(intent: Intent?) {
        intent?.let {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (it.action == "FITNESS_ACTION_SETTINGS") {
                navigator?.switchContainer(ContainerType.NOTIFICATIONS, null)
                notificationManager.cancel(12354)
            } else if (it.action == "FITNESS_ACTION_DELAY") {
                rescheduleNotifications()
                notificationManager.cancel(12354)
            } else {
                NotificationScheduler.schedule(0)
            }
        }
    }

    /**
     * Does nothing if the view model, its repository or the scheduler is missing.
     */
    private fun rescheduleNotifications() {
        val scheduler = viewModel?.repository?.notificationScheduler
        scheduler?.postpone()
    }

    override fun updatePurchase(currentState: PurchaseState?, forcibly: Boolean) {
        navigator?.updatePurchase(currentState, forcibly)
    }

    /**
     * The order of the addItem calls fixes the tab positions 0 to 4. These must match the TAB_
     * constants that selectTab and onContainerChanged compare against.
     */
    private fun setupBottomBar() {
        bottom_bar
                .setTabSelectedListener(object : BottomNavigationBar.OnTabSelectedListener {
                    override fun onTabUnselected(position: Int) {}

                    override fun onTabSelected(position: Int) {
                        selectTab(position)
                    }

                    // A tap on the already selected tab switches to the same container again.
                    override fun onTabReselected(position: Int) {
                        selectTab(position)
                    }
                })

        bottom_bar.setMode(BottomNavigationBar.MODE_SHIFTING)
        bottom_bar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
        bottom_bar.setActiveColor(R.color.white)
                .setBarBackgroundColor(R.color.colorPrimary)

        bottom_bar
                .addItem(BottomNavigationItem(R.drawable.ic_workout, R.string.main_navigation_bar_title_plan))
                .addItem(BottomNavigationItem(R.drawable.ic_my_workout, R.string.main_navigation_bar_title_my_workouts))
                .addItem(BottomNavigationItem(R.drawable.ic_stats, R.string.main_navigation_bar_title_stats))
                .addItem(BottomNavigationItem(R.drawable.ic_timer, R.string.main_navigation_bar_title_notifications))
                .addItem(BottomNavigationItem(R.drawable.ic_settings, R.string.main_navigation_bar_title_settings))
        bottom_bar.initialise()
    }

    /**
     * Shows or hides the bar and the banner for the new container. If the bar is visible and the
     * container has a tab, it also selects that tab; a negative tabPosition counts as no tab.
     * Example: when the navigator moves to STATS while tab 0 is selected, the flag is set and tab
     * 2 is selected. The callback then calls selectTab(2), which clears the flag and returns
     * without navigating.
     */
    override fun onContainerChanged(containerFields: ActivityNavigator.ContainerType, fragment: BaseFragment) {
        ViewUtils.setVisible(bottom_bar, containerFields.isBottomBarVisible())
        updateAdVisibility(containerFields.isAdVisible())

        val tabIndex = containerFields.tabPosition()
        if (containerFields.isBottomBarVisible() && tabIndex >= 0) {
            // The flag is set only when a selection will actually happen. Otherwise it could stay
            // set and swallow the user's next tap.
            if (bottom_bar.currentSelectedPosition != tabIndex) {
                skipTabSelect = true
                bottom_bar.selectTab(tabIndex)
            }
        }
    }

    /**
     * Uses up a pending skip first. A position that matches no tab falls through the when and does
     * nothing.
     */
    private fun selectTab(position: Int) {
        if (skipTabSelect) {
            skipTabSelect = false
            return
        }
        when {
            position == tabWorkouts -> navigator?.switchContainer(ContainerType.WORKOUTS, null)
            position == tabMyWorkouts -> navigator?.switchContainer(ContainerType.MY_WORKOUTS_LIST, null)
            position == tabStats -> navigator?.switchContainer(ContainerType.STATS, null)
            position == tabNotifications -> navigator?.switchContainer(ContainerType.NOTIFICATIONS, null)
            position == tabSettings -> navigator?.switchContainer(ContainerType.SETTINGS, null)
        }
    }

    fun showAd() {
        Appodeal.show(this, 64)
    }

    fun hideAd() {
        Appodeal.hide(this, 64)
    }

    /**
     * The banner shows only when the container allows ads and isAdFree() is false; in every other
     * case it is hidden.
     */
    fun updateAdVisibility(shouldShowAd: Boolean) {
        if (shouldShowAd && !isAdFree()) {
            showAd()
        } else {
            hideAd()
        }
    }

    /**
     * This pair brackets the time fragments are resumed. onStop clears the flag before it hands
     * off to the superclass.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        navigator?.setResumed(true)
    }

    override fun onStop() {
        navigator?.setResumed(false)
        super.onStop()
    }

    override fun goBack() {
        handleBack()
    }

    /**
     * While SettingsStore asks for the user-params dialog, the plan opens only after that dialog.
     */
    override fun showWorkoutPlan(workout: WorkoutPlan) {
        if (SettingsStore.shouldShowUserParamsDialog) {
            showCaloriesDialog(workout)
        } else {
            openWorkoutPlan(workout)
        }
    }

    private fun openWorkoutPlan(workout: WorkoutPlan) {
        navigator?.navigate(ContainerType.WORKOUT_PLAN, WorkoutPlanFragment.createPlanArguments(workout))
    }

    /**
     * The checkbox stores the don't-show-again preference. "Fill params" opens the params screen
     * without opening the plan, and "open anyway" opens the plan.
     */
    fun showCaloriesDialog(workout: WorkoutPlan) {
        MaterialDialog(this)
                .message(R.string.workout_plan_calories_dialog)
                .checkBoxPrompt(res = R.string.dialog_dont_show_again) { isChecked ->
                    viewModel?.preferences?.setDontShowUserParamsDialog(isChecked)
                }
                .positiveButton(R.string.button_titles_fill_params) {
                    navigator?.openParams()
                }
                .negativeButton(R.string.button_titles_open_anyway) {
                    openWorkoutPlan(workout)
                }
                .show()
    }

    /**
     * Ignores back while the navigator cannot go back or the activity is finishing. At the root it
     * finishes the activity; anywhere else it goes back one step.
     */
    fun handleBack() {
        if (navigator == null) return
        navigator?.let {
            if (!it.canNavigateBack() || isFinishing) {
                return
            }

            if (it.isAtRoot()) {
                finish()
            } else {
                it.navigateBack()
            }
        }
    }

    /**
     * super is not called, so the system's default back handling never runs and handleBack alone
     * decides.
     */
    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Does nothing unless an interstitial is loaded. The callbacks are registered before show, so
     * they are in place for that display.
     */
    override fun showInterstitial(adCallback: WeakReference<AdCallback>?) {
        if (Appodeal.isLoaded(3)) {
            Appodeal.setInterstitialCallbacks(AppodealInterstitialCallbacks(adCallback))
            Appodeal.show(this, 3)
        }
    }

    override fun hideKeyboard() {
        ViewUtils.hideKeyboard(this)
    }

    /**
     * Shows the dialog only when RateManager allows it. ratingListener then records the user's
     * choice.
     */
    override fun showRateDialog() {
        if (RateManager.get(this).shouldShowRateDialog()) {
            RateMeDialog.Builder(packageName, getString(R.string.app_name))
                    .setFeedbackEmail("email@example.com")
                    .setIcon(R.drawable.app_icon)
                    .setOnRatingListener(ratingListener)
                    .build()
                    .show(fragmentManager, "plain-dialog")
        }
    }

    /**
     * Tab positions in the order setupBottomBar adds the items. selectTab reads them through the
     * public getters.
     */
    companion object {

        private val TAG = ActivityMain::class.java.simpleName

        private val TAB_WORKOUTS = 0
        private val TAB_MY_WORKOUTS = 1

        private val TAB_STATS = 2
        val tabStats: Int
            get() = TAB_STATS

        val tabNotifications: Int
            get() = TAB_NOTIFICATIONS
        val tabWorkouts: Int
            get() = TAB_WORKOUTS
        val tabMyWorkouts: Int
            get() = TAB_MY_WORKOUTS

        private val TAB_NOTIFICATIONS = 3

        val tabSettings: Int
            get() = TAB_SETTINGS

        private val TAB_SETTINGS = 4

    }
}
