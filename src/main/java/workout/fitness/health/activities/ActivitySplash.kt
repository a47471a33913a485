/*
 * Shows a splash screen with custom fonts and a logo, then opens ActivityMain once a three-second
 * timer ends. setupViewModel saves a string from the native library into PasswordStore, but only
 * when nothing is stored there yet. The timer starts in onStart and is cancelled in onStop, so
 * leaving the screen stops the countdown and coming back restarts it from zero. Only a finished
 * timer leads to navigation.
 */
package workout.fitness.health.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_splash.*
import java.util.concurrent.TimeUnit
import workout.fitness.health.R
import workout.fitness.health.h.PasswordStore
import workout.fitness.health.utils.StringUtils
import workout.fitness.health.utils.ViewUtils

class ActivitySplash : BaseActivity() {

    val TAG: String = ActivitySplash::class.java.simpleName

    private var timerFinished: Boolean = false
    private var timerDisposable: Disposable? = null
    private val FONT_PATH = "fonts/splash_font/caveat_regular.ttf"

    override fun onReady() {
        applyFonts()
        // Glide fits the drawable within this pixel size, scaled with fitCenter.
        val widthOverride = resources.getDimensionPixelSize(R.dimen.logo_image_width)
        val heightOverride = resources.getDimensionPixelSize(R.dimen.logo_image_width)
        Glide.with(this).load(R.drawable.splash)
                .apply(RequestOptions().override(widthOverride, heightOverride).fitCenter())
                .into(img_splash_logo)
    }

    override fun setupViewModel(): Any? {
        storeNativeKey()
        return true
    }

    fun setTimerFinished(timerFinished: Boolean) {
        this.timerFinished = timerFinished
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    // Stores the value from the native library once, when nothing is stored yet.
    private fun storeNativeKey() {
        val passwordStore = PasswordStore(application)
        if (StringUtils.isEmpty(passwordStore.getPassword())) {
            passwordStore.setPassword(stringFromJNI())
        }
    }

    private fun applyFonts() {
        val splashTextTypeface = Typeface.createFromAsset(assets, FONT_PATH)
        val splashTitleTypeface = Typeface.createFromAsset(assets, "fonts/splash_font/patua_one.ttf")

        txt_tip.typeface = splashTextTypeface

        txt_app_name.typeface = splashTitleTypeface
    }

    override fun onStart() {
        super.onStart()
        scheduleNavigation()
    }

    override fun onStop() {
        super.onStop()
        cancelTimer()
    }

    /**
     * Cancels any earlier timer first, so repeated onStart calls never leave two timers running.
     * The timer emits on the main thread, so the callback can touch the activity directly; errors
     * are only logged.
     */
    private fun scheduleNavigation() {
        cancelTimer()

        timerDisposable = Observable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(
                {
                    setTimerFinished(true)
                    navigateIfReady()
                },
                { error ->
                    Log.w(TAG, error)
                }
        )
    }

    private fun cancelTimer() {
        ViewUtils.dispose(timerDisposable)
        timerDisposable = null
    }

    /**
     * CLEAR_TASK with NEW_TASK makes ActivityMain the only activity in a new task, so back from it
     * never returns here. The isFinishing check keeps a late timer from starting a second main
     * screen.
     */
    private fun openMain() {
        if (isFinishing) return

        val intent = Intent(this, ActivityMain::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun navigateIfReady() {
        if (timerFinished) {
            openMain()
        }
    }

    /**
     * Has no Kotlin body; the JVM binds it to a function in the library loaded by the companion
     * object.
     */
    external fun stringFromJNI(): String

    /**
     * The init block runs when ActivitySplash is loaded, so the library is in place before any
     * instance can call stringFromJNI.
     */
    companion object {
        init {
            System.loadLibrary("my-native-lib")
        }
    }
}
