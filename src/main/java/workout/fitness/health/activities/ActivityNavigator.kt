/*
 * Drives the main activity's fragment container. Each navigation call becomes a fragment
 * transaction that removes, hides or adds BaseFragment screens, and each screen shown is pushed on
 * a stack tagged with its ContainerType. After every change the NavigatorListener hears the new
 * top and its type, and the type carries the bottom bar and ad flags and the tab position. Every
 * change goes through whenResumed, so the activity must call setResumed from its lifecycle before
 * queued changes run.
 */
package workout.fitness.health.activities

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import workout.fitness.health.R
import workout.fitness.health.database.entities.PurchaseState
import workout.fitness.health.fragments.BaseFragment
import workout.fitness.health.fragments.DoingWorkoutFragment
import workout.fitness.health.fragments.MyWorkoutsFragment
import workout.fitness.health.fragments.NotificationsFragment
import workout.fitness.health.fragments.ProgramFragment
import workout.fitness.health.fragments.SettingsFragment
import workout.fitness.health.fragments.StatsFragment
import workout.fitness.health.fragments.WorkoutBlocksFragment
import workout.fitness.health.fragments.WorkoutPlanFragment

/**
 * Keeps the stack of screens of the current container: a tab switches to another container, and
 * the screens opened from it go on its stack until back pops them. While the activity is not
 * resumed, changes wait and run in order once it is.
 */
class ActivityNavigator(private val fragmentManager: FragmentManager, private val listener: NavigatorListener) {
    /**
     * Bottom to top. Each entry keeps the type it was shown under, and navigateBack hands that
     * type back to the listener when the entry becomes the top again.
     */
    private val stack = ArrayList<Pair<ContainerType, BaseFragment>>()
    /**
     * Actions queued while not resumed; setResumed runs them first in, first out.
     */
    private val pending = ArrayList<() -> Unit>()
    /**
     * Starts false, so even start waits for the first setResumed(true).
     */
    private var resumed = false

    /**
     * The five tab types take positions 0 to 4 and the others report -1. Only DOING_WORKOUT turns
     * off both the bottom bar and the ad.
     */
    enum class ContainerType(private val bottomBarVisible: Boolean, private val adVisible: Boolean, private val tab: Int) {
        WORKOUTS(true, true, 0),
        MY_WORKOUTS_LIST(true, true, 1),
        STATS(true, true, 2),
        NOTIFICATIONS(true, true, 3),
        SETTINGS(true, true, 4),
        WORKOUT_PLAN(true, true, -1),
        PROGRAM(true, true, -1),
        DOING_WORKOUT(false, false, -1);

        fun isBottomBarVisible(): Boolean = bottomBarVisible

        fun isAdVisible(): Boolean = adVisible

        fun tabPosition(): Int = tab
    }

    interface NavigatorListener {
        fun onContainerChanged(containerFields: ContainerType, fragment: BaseFragment)
    }

    /**
     * Null until the first queued change has run.
     */
    val currentFragment: BaseFragment?
        get() = stack.lastOrNull()?.second

    fun start() {
        switchContainer(ContainerType.WORKOUTS, null)
    }

    /**
     * Clears the stack for the container's first screen; the container already shown at its root
     * only scrolls to its top.
     */
    fun switchContainer(type: ContainerType, bundle: Bundle?) = whenResumed {
        // singleOrNull is non-null only when the stack holds exactly one screen. A repeated tap on
        // the current tab with no arguments therefore only scrolls. With screens pushed on top, or
        // with a bundle such as the one openParams passes, the container is rebuilt.
        val top = stack.singleOrNull()
        if (top != null && top.first == type && bundle == null) {
            top.second.scrollToTop()
        } else {
            val transaction = fragmentManager.beginTransaction()
            // Every stacked fragment is removed, hidden ones too, in the same transaction that
            // adds the new root, so the change commits as one.
            stack.forEach { transaction.remove(it.second) }
            stack.clear()
            show(transaction, type, createFragment(type, bundle))
        }
    }

    /**
     * A fresh fragment of the type goes on top of the stack without clearing it.
     */
    fun navigate(type: ContainerType, bundle: Bundle?) {
        addContainer(type, createFragment(type, bundle))
    }

    fun addContainer(type: ContainerType, fragment: BaseFragment) = whenResumed {
        val transaction = fragmentManager.beginTransaction()
        // The current screen is hidden, not removed, so going back shows it again with its state.
        // On an empty stack nothing is hidden and the fragment becomes the root.
        currentFragment?.let { transaction.hide(it) }
        show(transaction, type, fragment)
    }

    /**
     * Puts the fragment in place of the current screen, in the same container.
     */
    fun navigateTo(fragment: BaseFragment) = whenResumed {
        // Needs a non-empty stack, since removeAt(-1) throws. The replacement keeps the removed
        // entry's type, so the listener hears the same container.
        val (type, top) = stack.removeAt(stack.size - 1)
        show(fragmentManager.beginTransaction().remove(top), type, fragment)
    }

    fun navigateBack() = whenResumed {
        // At the root nothing happens, so the last screen is never popped here.
        if (stack.size > 1) {
            val top = stack.removeAt(stack.size - 1).second
            val (type, previous) = stack.last()
            // The previous screen was only hidden by addContainer, so it is shown rather than
            // added again.
            fragmentManager.beginTransaction().remove(top).show(previous).commit()
            listener.onContainerChanged(type, previous)
        }
    }

    /**
     * False while not resumed, or when the current screen keeps the back press for itself.
     */
    fun canNavigateBack(): Boolean = resumed && currentFragment?.onBackPressed() != true

    /**
     * Also true on an empty stack, before start's switch has run.
     */
    fun isAtRoot(): Boolean = stack.size <= 1

    fun openParams() {
        switchContainer(ContainerType.SETTINGS, Bundle().apply { putBoolean(KEY_PARAMS, true) })
    }

    /**
     * Runs at once rather than through the queue, and reaches every stacked screen, hidden ones
     * too.
     */
    fun updatePurchase(state: PurchaseState?, forcibly: Boolean) {
        stack.forEach { it.second.updatePurchase(state, forcibly) }
    }

    fun setResumed(resumed: Boolean) {
        this.resumed = resumed
        // The field is read again on each turn, so an action that calls setResumed(false) leaves
        // the remaining actions queued.
        while (this.resumed && pending.isNotEmpty()) pending.removeAt(0)()
    }

    private fun whenResumed(action: () -> Unit) {
        if (resumed) action() else pending.add(action)
    }

    private fun show(transaction: FragmentTransaction, type: ContainerType, fragment: BaseFragment) {
        // commit schedules the transaction, while the stack and the listener are updated at once.
        transaction.add(R.id.fragment_container, fragment).commit()
        stack.add(type to fragment)
        listener.onContainerChanged(type, fragment)
    }

    private fun createFragment(type: ContainerType, bundle: Bundle?): BaseFragment {
        val fragment = when (type) {
            ContainerType.WORKOUTS -> WorkoutBlocksFragment()
            ContainerType.MY_WORKOUTS_LIST -> MyWorkoutsFragment()
            ContainerType.STATS -> StatsFragment()
            ContainerType.NOTIFICATIONS -> NotificationsFragment()
            ContainerType.SETTINGS -> SettingsFragment()
            ContainerType.WORKOUT_PLAN -> WorkoutPlanFragment()
            ContainerType.PROGRAM -> ProgramFragment()
            ContainerType.DOING_WORKOUT -> DoingWorkoutFragment()
        }
        // A null bundle leaves the fragment without arguments.
        fragment.arguments = bundle
        return fragment
    }

    companion object {
        /**
         * Flag that openParams puts in the SETTINGS arguments.
         */
        const val KEY_PARAMS = "params"
    }
}
