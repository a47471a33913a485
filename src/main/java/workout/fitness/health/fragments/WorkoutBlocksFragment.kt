/*
 * Shows the workout blocks in a list through BlockAdapter, adds a per-block count to each, and
 * opens a block's program or plan details, sending premium plans to the purchase dialog until
 * something is purchased. onLoadData reads the counts from the repository, turns them into a
 * name-to-count map off the main thread and hands it to the adapter on the main thread. loadBlocks
 * fills the adapter with the blocks and then starts watching purchases so the ads-off button
 * follows purchase state. Every subscription goes into the inherited disposables. Views are looked
 * up through findViewCached, whose map is emptied in onDestroyView.
 */
package workout.fitness.health.fragments

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityNavigator
import workout.fitness.health.adapters.BlockAdapter
import workout.fitness.health.database.entities.BlockCount
import workout.fitness.health.models.Program
import workout.fitness.health.retrofit.models.WorkoutPlan
import workout.fitness.health.retrofit.models.WorkoutsBlockDTO
import workout.fitness.health.utils.ViewUtils

class WorkoutBlocksFragment : BaseListFragment(), BlockAdapter.BlockClickListener {
  /**
   * Maps view ids to views found in the current layout; filled lazily by findViewCached and
   * emptied when the view is destroyed, so views from an old layout are not reused.
   */
  private var viewCache: HashMap<Int?, View?>? = null

  override fun clearViewCache() {
    viewCache?.clear()
  }

  /**
   * Returns the cached view or searches the root view and caches the result; with no root view it
   * returns null and caches nothing. A search that finds nothing stores null, so the next call
   * searches again.
   */
  override fun findViewCached(id: Int): View? {
    if (viewCache == null) viewCache = HashMap()

    var view: View? = viewCache!![id]
    if (view == null) {
      view = getView() ?: return null
      view = view.findViewById(id)
      viewCache!![id] = view
    }
    return view
  }

  private val tag = WorkoutBlocksFragment::class.java.simpleName
  private val blockAdapter = BlockAdapter(this)

  private var blocks: List<WorkoutsBlockDTO> = ArrayList()
  /**
   * Block name to count, replaced as a whole on every successful load.
   */
  private var blockCounts: HashMap<String, Int> = HashMap()

  override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder> {
    return blockAdapter
  }

  override fun getListView(): RecyclerView {
    return findViewCached(R.id.list_view) as RecyclerView
  }

  /**
   * A premium plan opens only after a purchase; the Program built from the block and plan is
   * passed under "param1".
   */
  override fun openBlock(model: WorkoutPlan, block: WorkoutsBlockDTO) {
    if (!model.isPremium || isPurchased()) {
      val bundle = Bundle()
      val program = Program.fromBlock(block, model)
      bundle.putSerializable("param1", program)
      navigator?.navigate(ActivityNavigator.ContainerType.PROGRAM, bundle)
    } else {
      showPurchaseDialog()
    }
  }

  override fun showPlanDetails(model: WorkoutPlan) {
    if (!model.isPremium || isPurchased()) {
      workoutView?.showWorkoutPlan(model)
    } else {
      showPurchaseDialog()
    }
  }

  fun getBlockAdapter(): BlockAdapter {
    return blockAdapter
  }

  override fun setupViews() {
    super.setupViews()
    val adsOffButton = findViewCached(R.id.btn_add_off) as ImageButton
    adsOffButton.setColorFilter(ViewUtils.getAccentColor(context))
    (findViewCached(R.id.loading_panel) as LinearLayout).visibility = View.GONE
    updateAdsOffButton()
  }

  override fun bindListeners() {
    super.bindListeners()
    (findViewCached(R.id.btn_add_off) as ImageButton).setOnClickListener {
      showPurchaseDialog()
    }
    (findViewCached(R.id.btn_create_my_workout) as Button).setOnClickListener {
      openMyWorkouts()
    }
  }

  private fun openMyWorkouts() {
    // Own workouts need a purchase whatever plan is involved.
    if (isPurchased()) {
      navigator?.switchContainer(ActivityNavigator.ContainerType.MY_WORKOUTS_LIST,
          WorkoutsBundles.createBundle())
    } else {
      showPurchaseDialog()
    }
  }

  override fun scrollToTop() {
    (findViewCached(R.id.list_view) as RecyclerView).scrollToPosition(0)
  }

  fun getLogTag(): String {
    return this::class.java.simpleName
  }

  override fun readArguments(bundle: Bundle?) {}

  override fun getLayoutResId(): Int {
    return R.layout.fragment_workout_blocks
  }

  override fun onLoadData() {
    // All count rows are gathered into one list, and the map is built on the io thread because map
    // comes before observeOn.
    disposables.add(repository.getBlockCounts()
        .toList()
        .toObservable()
        .subscribeOn(Schedulers.io())
        .map { countByName(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          blockCounts = it
          blockAdapter.setBlockCounts(blockCounts)
        }, {
          // A failure is only logged, and the adapter keeps the counts it had.
          Log.w(tag, it)
        }))
  }

  // Back shows the blocks again with the counts stored since.
  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (!hidden) onLoadData()
  }

  override fun onHidden() {

  }

  override fun resetState() {

  }

  override fun loadBlocks() {
    disposables.add(
        repository.getBlocks()
            .subscribe({ it ->
              blocks = it
              // The adapter receives the same list this fragment keeps in blocks.
              blockAdapter.setItems(blocks)
            }, {
              Log.w(getLogTag(), it)
            })
    )

    // The ads-off button is refreshed again whenever purchases change.
    observePurchases()
  }

  private fun observePurchases() {
    // Without billing, the ads-off button keeps the state set in setupViews.
    val billing = this.billing ?: return
    disposables.add(billing.observePurchases()
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          updateAdsOffButton()
        }, {
          it.printStackTrace()
        }))
  }

  private fun updateAdsOffButton() {
    val imageView = findViewCached(R.id.btn_add_off) as ImageButton
    // The ads-off button opens the purchase dialog, so it is shown only while nothing is purchased.
    ViewUtils.setVisible(imageView, !isPurchased())
  }

  private fun countByName(list: List<BlockCount>): HashMap<String, Int> {
    val map = HashMap<String, Int>()
    // A later row with the same name overwrites an earlier one: ("Abs",2) then ("Abs",4) leaves
    // Abs=4. An empty list gives an empty map, so no block shows a count.
    for (item in list) {
      map[item.name] = item.count
    }
    return map
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The cache is emptied after the base class has torn down the view, so later lookups search
    // the next layout.
    clearViewCache()
  }
}
