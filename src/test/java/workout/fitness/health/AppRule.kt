package workout.fitness.health

import android.arch.lifecycle.ViewModelProvider
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.rules.ExternalResource
import workout.fitness.health.h.RateManager

/**
 * Runs the io scheduler's work at once on the test's thread, and the main thread's too unless the
 * test idles the main looper itself. Forgets the singletons that would keep an earlier test's
 * application (the view-model factory, RateManager).
 */
class AppRule(private val mainThread: Boolean = true) : ExternalResource() {
    override fun before() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        if (mainThread) RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        forget(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance")
        forget(RateManager::class.java, "instance")
    }

    private fun forget(type: Class<*>, field: String) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    override fun after() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }
}
