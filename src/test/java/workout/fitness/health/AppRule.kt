/*
 * Swaps RxJava's schedulers before each test, undoes the swap afterwards, and overwrites static
 * fields by reflection in between. As a @get:Rule its before() runs ahead of a test class's
 * @Before methods, so those already see the new schedulers and the fresh statics.
 */
package workout.fitness.health

import android.arch.lifecycle.ViewModelProvider
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.rules.ExternalResource
import workout.fitness.health.h.RateManager
import workout.fitness.health.h.SettingsData
import workout.fitness.health.h.SettingsStore
import workout.fitness.health.h.UserParams

/**
 * Runs the io scheduler's work at once on the test's thread; the main thread's too, or else (when
 * the test idles the main looper itself) the computation scheduler's on the main looper, by its
 * clock. Resets the state that would outlive an earlier test's application (the view-model
 * factory, RateManager, SettingsStore).
 */
class AppRule(private val mainThread: Boolean = true) : ExternalResource() {
    override fun before() {
        // The trampoline runs each task before the subscribing call returns, so assertions right
        // after a repository call see its result.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        if (mainThread) RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        else RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }
        reset(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        reset(RateManager::class.java, "instance", null)
        reset(SettingsStore::class.java, "settingsData", SettingsData())
        reset(SettingsStore::class.java, "userParams", UserParams())
    }

    private fun reset(type: Class<*>, field: String, value: Any?) {
        // set(null, …) works only on static fields, and a renamed field makes getDeclaredField
        // throw, which fails every test that uses the rule.
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }

    override fun after() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }
}
