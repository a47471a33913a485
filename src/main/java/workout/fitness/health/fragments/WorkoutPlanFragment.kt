/*
 * Shows the exercises of one WorkoutPlan passed in the arguments, lets the user open an exercise
 * or start the workout, and may show an app wall while loading. readArguments must run first,
 * because setupViews skips everything and onLoadData shows an error when no plan is set.
 * onLoadData allows one more ad check, resets state and calls loadBlocks, which calls loadItems.
 * loadItems shows the loading panel, clears the adapter and asks the repository for the plan's
 * exercises. On success it fills the adapter and calls hideLoading, which runs the ad check and
 * fades the panel out.
 */
package workout.fitness.health.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.appodeal.ads.Appodeal
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityNavigator
import workout.fitness.health.adapters.PlanAdapter
import workout.fitness.health.models.Program
import workout.fitness.health.models.WorkoutExercise
import workout.fitness.health.retrofit.models.WorkoutPlan
import workout.fitness.health.utils.ViewUtils

class WorkoutPlanFragment : BaseFragment(), PlanAdapter.PlanClickListener {
  override fun onRetry() {
    onLoadData()
  }

  companion object {
    /**
     * Uses the same "Workout" and "Program" keys that readArguments and openWorkout use;
     * createPlanArguments leaves the program out.
     */
    fun createArguments(model: WorkoutPlan, program: Program): Bundle {
      val bundle = Bundle()
      bundle.putSerializable("Workout", model)
      bundle.putSerializable("Program", program)
      return bundle
    }

    fun createPlanArguments(item: WorkoutPlan): Bundle {
      val bundle = Bundle()
      bundle.putSerializable("Workout", item)
      return bundle
    }
  }

  private val adInterval = 4
  private var items: List<WorkoutExercise> = ArrayList()
  lateinit var layoutManager: RecyclerView.LayoutManager
  private var plan: WorkoutPlan? = null
  /**
   * The adapter starts with an empty-field plan and no items; loadItems passes the real list and
   * plan.
   */
  private val adapter = PlanAdapter(this, WorkoutPlan("", "", "", "", ""),
      ArrayList())

  private var viewCache: HashMap<Int, View?>? = null

  /**
   * Starts at 1 and grows only when an ad is loaded, so counts 1, 2 and 3 show nothing and count 4
   * shows the wall (4 % 4 == 0).
   */
  private var adCounter: Int = 1
  private var program: Program? = null

  override fun onItemClicked(model: WorkoutExercise, position: Int) {
    // The whole list is opened at the tapped position, not only the tapped exercise.
    openExercise(position, items)
  }

  fun getAdapter(): PlanAdapter {
    return adapter
  }

  override fun setupViews() {
    // The base setup is skipped as well, leaving the layout unbound when there is no plan.
    if (plan == null) return

    super.setupViews()

    setupList()

    (findViewCached(R.id.btn_start) as Button).setOnClickListener {
      openWorkout()
    }
  }

  override fun onLoadData() {
    if (plan == null) {
      showError()
      return
    }

    // Allows one ad check for this load; maybeShowAd uses it up.
    adAllowed = true
    resetState()
    loadBlocks()
  }

  private fun openWorkout() {
    val workoutPlan = plan ?: return

    if (workoutPlan.isPremium && !isPurchased()) {
      showPurchaseDialog()
      return
    }

    val bundle = Bundle()
    bundle.putSerializable("Workout", workoutPlan)
    // The program is added only when the arguments carried one.
    program?.let {
      bundle.putSerializable("Program", it)
    }

    navigator?.navigate(ActivityNavigator.ContainerType.DOING_WORKOUT,
        bundle)
  }

  fun getLogTag(): String {
    return WorkoutPlanFragment::class.java.simpleName
  }

  override fun readArguments(bundle: Bundle?) {
    // Cleared first so a bundle without a key cannot leave a value from an earlier bundle.
    plan = null
    program = null
    bundle?.apply {
      plan = getSerializable("Workout") as WorkoutPlan?
      program = getSerializable("Program") as Program?
    }
  }

  private fun setupList() {
    layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    val listView = findViewCached(R.id.list_view) as RecyclerView
    listView.layoutManager = layoutManager
    listView.setHasFixedSize(true)
    listView.adapter = adapter
  }

  override fun getLayoutResId(): Int {
    return R.layout.fragment_workout_plan
  }

  fun showLoading() {
    val loadingPanel = findViewCached(R.id.loading_panel) as LinearLayout
    // The alpha is restored because hideLoading leaves the panel faded to 0.
    loadingPanel.alpha = 1f
    ViewUtils.setVisible(findViewCached(R.id.loading_panel) as LinearLayout, true)
  }

  fun loadItems() {
    showLoading()

    val workoutPlan = plan
    if (workoutPlan != null) {
      // Old exercises are removed before the request so they are not shown under the spinner.
      adapter.clearItems()
      disposables.add(
          repository.getExercises(workoutPlan.source).subscribe { items, throwable ->
            when {
              // On success the list is kept for openExercise, and the adapter gets both the items
              // and the plan.
              items != null -> {
                this.items = items
                this.adapter.setItems(items, workoutPlan)
                hideLoading()
              }
              throwable != null -> {
                Log.w(getLogTag(), throwable)
                showError()
              }
            }
          }
      )
    }
  }

  override fun loadBlocks() {
    super.loadBlocks()
    loadItems()
  }

  private fun hideLoading() {
    // The ad check runs as soon as items arrive, before the panel starts fading.
    maybeShowAd()

    (findViewCached(R.id.loading_panel) as LinearLayout).animate()
        .setStartDelay(800)
        .alpha(0f)
        .setDuration(500)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            val panel = findViewCached(R.id.loading_panel) as LinearLayout?

            if (activity != null && panel != null) {
              panel.visibility = View.GONE
              // The panel is left hidden but fully opaque for the next showLoading.
              panel.alpha = 1f
            }
          }
        })
  }

  private var adAllowed = true

  // Shows the app wall at most once per load, on every adInterval-th opportunity
  fun maybeShowAd() {
    if (isPurchased()) {
      return
    }

    if (!adAllowed) return

    // The check is used up before the loaded test, so if no ad is loaded this load gets no later
    // try and the counter does not move.
    adAllowed = false
    if (!Appodeal.isLoaded(3)) return
    if (adCounter % adInterval == 0) {
      workoutView?.showAppWall(null)
    }
    adCounter++
  }

  override fun onHidden() {

  }

  override fun scrollToTop() {

  }

  override fun clearViewCache() {
    if (viewCache != null) {
      viewCache!!.clear()
    }
  }

  override fun findViewCached(id: Int): View? {
    // Same lazy id-to-view cache as in the blocks list, emptied in onDestroyView.
    if (viewCache == null) viewCache = HashMap()

    var view: View? = viewCache!![id]
    if (view == null) {
      view = getView() ?: return null
      view = view.findViewById(id)
      viewCache!![id] = view
    }
    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }
}
