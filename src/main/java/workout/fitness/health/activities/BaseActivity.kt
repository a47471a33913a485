/*
 * Makes setContentView the start-up hook, so subclasses have their views before setupViewModel and
 * onReady run.
 */
package workout.fitness.health.activities

import android.support.v4.app.FragmentActivity

/**
 * Once the content view is set, sets up the view model and then calls onReady.
 */
abstract class BaseActivity : FragmentActivity() {
    /**
     * Its result is not used here.
     */
    abstract fun setupViewModel(): Any?

    abstract fun onReady()

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setupViewModel()
        onReady()
    }
}
