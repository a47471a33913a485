/*
 * Builds the networking stack behind the main screen's repository: an OkHttp client with
 * ApiInterceptor, Retrofit with the custom converter and the RxJava2 call adapter, then an
 * ApiService handed to Repository together with the application.
 */
package workout.fitness.health.view_models

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import workout.fitness.health.repository.Repository
import workout.fitness.health.retrofit.ApiConverterFactory
import workout.fitness.health.retrofit.ApiInterceptor
import workout.fitness.health.retrofit.ApiService
import workout.fitness.health.h.PasswordStore
import workout.fitness.health.h.SettingsStore

class ViewModelMainActivity(application: Application) : AndroidViewModel(application) {
    val preferences = SettingsStore(application)
    private val passwordStore = PasswordStore(application)

    val repository: Repository

    /**
     * The whole chain is built once per view model instance, so an AndroidViewModel kept across
     * configuration changes reuses the same client and repository.
     */
    init {
        val client = OkHttpClient.Builder().addInterceptor(ApiInterceptor(application, true)).build()


        val retrofit = Retrofit.Builder().baseUrl("http://mock.api").client(client).addConverterFactory(ApiConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
        val api = retrofit.create(ApiService::class.java)

        repository = Repository(api, application)
    }
}
