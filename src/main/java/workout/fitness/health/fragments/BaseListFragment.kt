/*
 * Fits the list into BaseFragment's set-up order. setupViews gives it a vertical
 * LinearLayoutManager and the adapter, and onViewsInitialized then calls loadBlocks, so loading
 * starts only after the adapter is attached.
 */
package workout.fitness.health.fragments

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * A screen with a list, which starts loading once its views are set up.
 */
abstract class BaseListFragment : BaseFragment() {
    abstract fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>

    abstract fun getListView(): RecyclerView

    override fun setupViews() {
        super.setupViews()
        getListView().layoutManager = LinearLayoutManager(context)
        getListView().adapter = getAdapter()
    }

    override fun onViewsInitialized() {
        super.onViewsInitialized()
        loadBlocks()
    }
}
