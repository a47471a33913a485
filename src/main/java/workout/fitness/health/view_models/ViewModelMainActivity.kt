package workout.fitness.health.view_models

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import f.x
import h.a.a.a_2
import h.n
import workout.fitness.health.repository.Repository
import workout.fitness.health.retrofit.ApiConverterFactory
import workout.fitness.health.retrofit.ApiInterceptor
import workout.fitness.health.retrofit.ApiService
import workout.fitness.health.h.PasswordStore
import workout.fitness.health.h.SettingsStore

/**
 * Built once per AndroidViewModel, so the repository and its network stack survive activity
 * recreation instead of being rebuilt on every rotation.
 */
class ViewModelMainActivity(application: Application) : AndroidViewModel(application) {
    val preferences = SettingsStore(application)
    private val cacheManager = PasswordStore(application)

    val repository: Repository

    init {
        val K: x
        K = x.a_2().a(ApiInterceptor(application, true)).a()


        val mRetrofit = n.a_2().a("http://mock.api").a(K).a(ApiConverterFactory.create())
            .a(a_2.a()).a()
        val api = mRetrofit.a(ApiService::class.java)

        repository = Repository(api, application)
    }
}
