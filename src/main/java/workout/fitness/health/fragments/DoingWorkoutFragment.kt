/*
 * Runs one guided workout session on screen: it loads a list of exercises, counts down before the
 * first one, then alternates exercise and rest screens while announcing each step through
 * text-to-speech and short sounds. readArguments picks the source (a saved custom workout or a
 * plan, optionally within a program), onLoadData starts the load, and loadExercises hands the list
 * to the exercise view and starts the countdown. Callbacks from the child views (finish, skip,
 * previous) move exerciseIndex through advance or previousExercise into showCurrentExercise, which
 * records per-exercise progress and time in two arrays parallel to the list. When the index passes
 * the end, a completed result is written to the database and the result screen opens; leaving
 * early writes a partial result at most once, guarded by resultSaved. The state field, which child
 * view is visible and the paused flag together decide what the speech cues say and which timer
 * pause and resume act on.
 */
package workout.fitness.health.fragments

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import io.reactivex.Observable
import io.reactivex.Single
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import workout.fitness.health.R
import workout.fitness.health.constants.SettingType
import workout.fitness.health.constants.SpeechDefaults
import workout.fitness.health.database.entities.WorkoutResult
import workout.fitness.health.database.models.MyWorkout
import workout.fitness.health.h.RateManager
import workout.fitness.health.h.SettingsStore
import workout.fitness.health.listeners.CountDownListener
import workout.fitness.health.models.Program
import workout.fitness.health.models.WorkoutExercise
import workout.fitness.health.retrofit.models.WorkoutPlan
import workout.fitness.health.utils.ExerciseUtils
import workout.fitness.health.utils.ViewUtils
import workout.fitness.health.views.ViewExercise
import workout.fitness.health.views.ViewExercisePause
import workout.fitness.health.views.ViewExercisePreview
import workout.fitness.health.views.ViewExerciseTimeBar
import workout.fitness.health.views.ViewTimer
import workout.fitness.health.views.ViewWorkoutProgressIndicator

/**
 * Listens to the exercise view for finish, skip and previous, and to its time bar for progress;
 * one shared countdown listener is also given to the countdown timer, the rest view and the
 * exercise view.
 */
class DoingWorkoutFragment : BaseFragment(), ViewExercise.ViewExerciseListener, ViewExerciseTimeBar.ProgressListener {

    /**
     * Both players are created in setupViews and released in onDestroyView; they are played
     * through ViewUtils.playSound only while sound is enabled.
     */
    lateinit var startSound: MediaPlayer
    lateinit var finishSound: MediaPlayer
    /**
     * Set when the first exercise is shown before speech is ready, so the TTS init callback knows
     * it still has to announce that exercise.
     */
    var readyToStart: Boolean = false
        private set
    private var workoutPlan: WorkoutPlan? = null
    private var myWorkout: MyWorkout? = null
    private var program: Program? = null
    /**
     * True after pauseCurrentView paused a timer; it makes repeated pauses do nothing and lets
     * resumeCurrentView act only after a matching pause.
     */
    private var paused: Boolean = false
    /**
     * Disposed in onStop so a load that finishes after the fragment stops no longer calls
     * loadExercises.
     */
    private var loadSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Position in exercises; it reaches exercises.size right after the last exercise ends and is
     * clamped to 0 from below in showCurrentExercise.
     */
    private var exerciseIndex: Int = 0
    /**
     * Set in beginExercise; recordExerciseTime subtracts it from the current time to get the
     * exercise's elapsed milliseconds.
     */
    private var exerciseStartTime: Long = 0
    /**
     * Keeps the result from being written twice. resetTimers clears it, and the save paths set
     * it.
     */
    private var resultSaved: Boolean = false
    /**
     * Created in initTextToSpeech and stopped and shut down in onDetach.
     */
    private var tts: TextToSpeech? = null
    /**
     * Reset each time the first exercise is shown, so it marks the start of the current pass
     * through the list.
     */
    private var workoutStartTime: Long = 0
    /**
     * Only becomes true after a supported language was set; isVoiceMuted reads it, so nothing is
     * spoken before that.
     */
    private var ttsReady: Boolean = false
    /**
     * Holds the pending delayed description; stopVoiceTimer disposes it, and scheduleSpeech
     * replaces it.
     */
    private var voiceSubscription: io.reactivex.disposables.Disposable? = null
    var state: WorkoutState = WorkoutState.COUNTDOWN
        private set
    val fragmentTag: String = DoingWorkoutFragment::class.java.simpleName
    private var exercises: List<WorkoutExercise> = ArrayList()
    /**
     * progressValues and elapsedTimes are parallel to exercises and indexed by exerciseIndex;
     * resetTimers reallocates them and recordExerciseTime fills them before they go into a
     * WorkoutResult.
     */
    private var progressValues: DoubleArray = DoubleArray(0)
    private var elapsedTimes: LongArray = LongArray(0)

    /**
     * Null whenever exerciseIndex is outside the list, for example after the last exercise, so
     * callers skip speech or the preview then.
     */
    private val currentExercise: WorkoutExercise?
        get() = exercises.getOrNull(exerciseIndex)

    /**
     * Pitch and speed read separate integer settings with the same default and share the
     * toSpeechRate conversion.
     */
    private val speechPitch: Float
        get() {
            val pitch = getSettings().getIntSetting(
                    SettingType.SpeechPitch.key(),
                    SpeechDefaults.defaultValue()
            )
            return toSpeechRate(pitch)
        }

    private val speechSpeed: Float
        get() {
            val speed = getSettings().getIntSetting(
                    SettingType.SpeechSpeed.key(),
                    SpeechDefaults.defaultValue()
            )
            return toSpeechRate(speed)
        }

    /**
     * The halfway cue is spoken only during an exercise and is queued behind other speech, while
     * each countdown tick speaks the remaining number and flushes whatever was queued.
     */
    private val timerListener = object : CountDownListener {
        override fun onHalfway() {
            if (isExercising) {
                val str = getString(R.string.voice_template_half_the_time)
                speakQueued(str)
            }
        }

        override fun onCountdownTick(timeLeft: Int) {
            speak(timeLeft.toString())
        }
    }

    /**
     * COUNTDOWN is the prepare screen before an exercise, EXERCISE the running exercise and PAUSE
     * the rest screen between exercises.
     */
    enum class WorkoutState {
        COUNTDOWN,
        EXERCISE,
        PAUSE
    }

    val isExercising: Boolean
        get() = state == WorkoutState.EXERCISE

    override fun getLayoutResId(): Int {
        return R.layout.fragment_doing_workout
    }

    fun setTtsReadyFlag(ready: Boolean) {
        ttsReady = ready
    }

    fun getLogTag(): String {
        return DoingWorkoutFragment::class.java.simpleName
    }

    /**
     * Listeners are wired before the players and the speech engine are created; the countdown
     * timer's completion starts the first exercise through onCountdownFinished.
     */
    override fun setupViews() {
        super.setupViews()
        requireView().findViewById<ViewTimer>(R.id.start_workout_progress_bar).listener = object : ViewTimer.ViewTimerListener {
            override fun onAnimationComplete() {
                onCountdownFinished()
            }
        }
        setupExerciseView()
        setupPauseView()
        setupButtons()
        requireView().findViewById<ViewTimer>(R.id.start_workout_progress_bar).setCountdownListener(timerListener)
        startSound = MediaPlayer.create(context, R.raw.start)
        finishSound = MediaPlayer.create(context, R.raw.finish)
        // Without a context the speech engine is never created and the plan is reset instead.
        val context = context ?: return resetPlan()
        initTextToSpeech(context)
    }

    /**
     * Without a workout plan there is nothing to run, so the plan is reset and the back button is
     * left unstyled.
     */
    override fun onViewsInitialized() {
        super.onViewsInitialized()
        if (workoutPlan == null) {
            resetPlan()
            return
        }
        setupBackButton()
    }

    /**
     * The engine initializes asynchronously, so the callback checks that the fragment still has a
     * context and an activity and that tts has been assigned before using it.
     */
    private fun initTextToSpeech(context: Context) {
        tts = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
            if (getContext() != null && activity != null) {
                val workingContext = getContext() ?: return@OnInitListener
                val speech = tts ?: return@OnInitListener
                if (status == TextToSpeech.SUCCESS) {
                    var result = speech.setLanguage(getSpeechLocale(workingContext))
                    // Fall back to English when the app language has no voice
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        result = speech.setLanguage(Locale.ENGLISH)
                    }
                    // Only a supported language marks speech as ready; if the first exercise was
                    // shown while the engine was loading and the countdown is still running, its
                    // announcement is made now.
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        setTtsReadyFlag(true)
                        if (readyToStart && state == WorkoutState.COUNTDOWN) {
                            speakNextExercise()
                        }
                    } else {
                        // Otherwise speech stays disabled for the session and the same message is
                        // logged and shown.
                        Log.e("TTS",
                                "\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u044d\u0442\u043e\u0442 \u044f\u0437\u044b\u043a \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f")
                        showMessage("\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u044d\u0442\u043e\u0442 \u044f\u0437\u044b\u043a \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f")
                    }
                } else {
                    showMessage("Speech initialization failed")
                }
            }
        })
        // Stored pitch and rate are applied right after the engine is built, and again in
        // onLoadData and whenever speech settings change.
        applySpeechSettings()
    }

    override fun onDetach() {
        savePartialResult()
        tts?.stop()
        tts?.shutdown()
        super.onDetach()
    }

    /**
     * Compares the app's language resource with the Russian and Spanish resource values, ignoring
     * case; any other language yields English.
     */
    fun getSpeechLocale(workingContext: Context): Locale {
        val language = workingContext.getString(R.string.language)
        val languageRu = workingContext.getString(R.string.language_ru)
        val languageEs = workingContext.getString(R.string.language_es)
        if (language.equals(languageRu, ignoreCase = true)) {
            return Locale("ru", "RU")
        }
        if (language.equals(languageEs, ignoreCase = true)) {
            return Locale("es", "ES")
        }
        return Locale.ENGLISH
    }

    /**
     * Copies the rest time into the pause view and the countdown length into the countdown timer;
     * the countdown setting is an Int widened to Long.
     */
    fun applyTimerSettings() {
        requireView().findViewById<ViewExercisePause>(R.id.view_pause)
                .DEFAULT_REST_TIME = getSettings()
                        .getIntSetting(SettingType.RestTime.key(), SettingType.RestTime.defaultValue())
        requireView().findViewById<ViewTimer>(R.id.start_workout_progress_bar)
                .COUNT_DOWN_TIME = getSettings()
                        .getIntSetting(SettingType.CountDown.key(), SettingType.CountDown.defaultValue()).toLong()
    }

    /**
     * A stored MyWorkout takes priority and replaces any stored plan with one built from it; with
     * a null bundle all three stay null, and onViewsInitialized then resets the plan.
     */
    override fun readArguments(savedInstanceState: Bundle?) {
        workoutPlan = null
        myWorkout = null
        program = null
        if (savedInstanceState != null) {
            myWorkout = savedInstanceState.getSerializable("MyWorkout") as MyWorkout?
            workoutPlan = savedInstanceState.getSerializable("Workout") as WorkoutPlan?
            if (myWorkout != null) {
                workoutPlan = workoutFromMyWorkout(myWorkout!!)
            }
            program = savedInstanceState.getSerializable("Program") as Program?
        }
    }

    /**
     * Only the custom workout's name is carried over; the other plan fields are fixed values.
     */
    private fun workoutFromMyWorkout(workout: MyWorkout): WorkoutPlan {
        return WorkoutPlan(
                workout.workout.name,
                "",
                "images/full1.jpg",
                null,
                "normal"
        )
    }

    /**
     * Starts over at index 0 on the prepare screen, hides the native ad for purchasers, cancels
     * pending description speech and subscribes to purchase events before the exercise load
     * begins.
     */
    override fun onLoadData() {
        exerciseIndex = 0
        val viewPause = requireView().findViewById<ViewExercisePause>(R.id.view_pause)
        viewPause.setNativeAdVisible(!isPurchased())
        showPrepareState()
        onPauseCleanup()
        onDataBound()
        loadWorkoutExercises()
        applyTimerSettings()
        applySpeechSettings()
        updateAdsOffButtonVisibility()
    }

    private fun applySpeechSettings() {
        tts?.setPitch(speechPitch)
        tts?.setSpeechRate(speechSpeed)
    }

    override fun onSpeechSettingsChanged() {
        applySpeechSettings()
    }

    override fun onDataBound() {
        super.onDataBound()
        subscribePurchaseEvents()
    }

    override fun onPauseCleanup() {
        super.onPauseCleanup()
        stopVoiceTimer()
    }

    override fun onBackPressed(): Boolean {
        savePartialResult()
        stopVoice()
        return super.onBackPressed()
    }

    override fun refreshContent() {}

    /**
     * With neither a custom workout nor a plan the source is null and nothing is subscribed; a
     * list replaces exercises and starts the session, and an error is only logged.
     */
    private fun loadWorkoutExercises() {
        val exercisesSource = createExerciseObservable()

        loadSubscription = exercisesSource?.subscribe(object : io.reactivex.functions.BiConsumer<List<WorkoutExercise>?, Throwable?> {
            override fun accept(workoutExercises: List<WorkoutExercise>?, throwable: Throwable?) {
                if (workoutExercises != null) {
                    exercises = workoutExercises
                    loadExercises()

                } else if (throwable != null) {
                    Log.w(getLogTag(), throwable)
                }
            }
        })
    }

    /**
     * Custom workouts map the whole exercise catalog through MyWorkoutExercisesMapper and deliver
     * on the main thread; plans load by their source, and that Single is returned unchanged.
     */
    private fun createExerciseObservable(): Single<List<WorkoutExercise>>? {
        val myWorkout = this.myWorkout
        if (myWorkout != null) {
            return repository.getExerciseCatalog()
                    .map(MyWorkoutExercisesMapper(myWorkout, this))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        }

        val plan = this.workoutPlan
        return if (plan != null) {
            repository.getExercises(plan.source)

        } else null
    }

    /**
     * An empty list resets the plan rather than starting a session.
     */
    private fun loadExercises() {
        if (ExerciseUtils.isEmpty(exercises)) {
            resetPlan()
            return
        }

        val exerciseView: ViewExercise = requireView().findViewById(R.id.view_exercise)
        exerciseView.setData(exercises)
        val progressIndicator: ViewWorkoutProgressIndicator = requireView().findViewById(
                R.id.workout_progress_indicator
        )
        // The indicator is sized to the number of exercises with none done yet.
        progressIndicator.setup(exercises.size, 0)
        showFirstExercise()
    }

    /**
     * Sets COUNTDOWN and leaves only the prepare view visible.
     */
    private fun showPrepareState() {
        state = WorkoutState.COUNTDOWN
        val viewPrepare = requireView().findViewById<LinearLayout>(R.id.view_prepare)
        viewPrepare.setVisibility(View.VISIBLE)
        val viewExercise = requireView().findViewById<ViewExercise>(R.id.view_exercise)
        viewExercise.setVisibility(View.GONE)
        val viewPause = requireView().findViewById<ViewExercisePause>(R.id.view_pause)
        viewPause.setVisibility(View.GONE)
    }

    /**
     * Used for the initial start and whenever the index returns to 0, so each pass gets fresh
     * timers, arrays and a cleared resultSaved flag.
     */
    private fun showFirstExercise() {
        showPrepareState()
        resetTimers()
        val exerciseDTO = exercises[0].dto
        val exerciseFields = exercises[0].localizedFields
        getImageLoader().loadImage(
                WeakReference(requireView().findViewById<ImageView>(R.id.img_prepare_view)),
                exerciseDTO.urlBaseOnSettings,
                disposables
        )
        requireView().findViewById<TextView>(R.id.txt_exercise_title).setText(
                exerciseFields.localizedName
        )
        val timerView = requireView().findViewById<ViewTimer>(R.id.start_workout_progress_bar)
        // Restarts the countdown at the configured length from applyTimerSettings.
        timerView.setNewTimer(timerView.COUNT_DOWN_TIME)

        // If speech is not ready yet, the announcement is deferred: readyToStart lets the TTS init
        // callback make it.
        if (ttsReady) {
            speakNextExercise()
        } else {
            readyToStart = true
        }
    }

    /**
     * New arrays drop any progress recorded in an earlier pass; clearing resultSaved lets this
     * pass be saved again.
     */
    private fun resetTimers() {
        resultSaved = false
        workoutStartTime = System.currentTimeMillis()
        progressValues = DoubleArray(exercises.size)
        elapsedTimes = LongArray(exercises.size)
    }

    /**
     * Cuts current speech so the exercise start cue is not queued behind the announcement.
     */
    override fun onSkip() {
        stopVoice()
        startExerciseView()
    }

    /**
     * beginExercise runs first so state is EXERCISE and the start time is recorded before the
     * exercise view binds the current index.
     */
    private fun startExerciseView() {
        beginExercise()
        requireView().findViewById<ViewExercise>(R.id.view_exercise).bindExercise(exerciseIndex, disposables)
    }

    /**
     * Plays the start sound, records the start time, shows only the exercise view and queues the
     * start cue.
     */
    fun beginExercise() {
        state = WorkoutState.EXERCISE
        playStartSound()
        recordStartTime()
        hidePrepareView()
        val viewExercise = requireView().findViewById<ViewExercise>(R.id.view_exercise)
        viewExercise.setVisibility(View.VISIBLE)
        val viewPause = requireView().findViewById<ViewExercisePause>(R.id.view_pause)
        viewPause.setVisibility(View.GONE)
        speakExerciseStart()
    }

    private fun playStartSound() {
        if (SettingsStore.isSoundEnabled) {
            ViewUtils.playSound(startSound, context, R.raw.start)
        }
    }

    private fun playFinishSound() {
        if (SettingsStore.isSoundEnabled) {
            ViewUtils.playSound(finishSound, context, R.raw.finish)
        }
    }

    private fun recordStartTime() {
        exerciseStartTime = System.currentTimeMillis()
    }

    fun hidePrepareView() {
        val viewPrepare = requireView().findViewById<LinearLayout>(R.id.view_prepare)
        viewPrepare.setVisibility(View.GONE)
    }

    /**
     * advance has already incremented the index, so the rest screen shows the upcoming exercise.
     */
    fun showPauseView() {
        playFinishSound()
        enterPause()
        requireView().findViewById<ViewExercisePause>(R.id.view_pause).showItem(exercises[exerciseIndex])
    }

    /**
     * The native ad view from the pause screen is passed to the host's app wall before the rest
     * screen is shown and the rest cue is spoken.
     */
    private fun enterPause() {
        state = WorkoutState.PAUSE
        val viewPause = requireView().findViewById<ViewExercisePause>(R.id.view_pause)
        workoutView?.showAppWall(viewPause.getNativeAdView())
        hidePrepareView()
        requireView().findViewById<ViewExercise>(R.id.view_exercise).setVisibility(View.GONE)
        requireView().findViewById<ViewExercisePause>(R.id.view_pause).setVisibility(View.VISIBLE)
        speakRest()
    }

    /**
     * Speech is cut before moving on so the next cue starts fresh.
     */
    override fun onFinished() {
        stopVoice()
        advance()
    }

    /**
     * Going back does not record the time of the exercise being left.
     */
    override fun onPreviousExercise() {
        stopVoice()
        previousExercise()
    }

    /**
     * Reached from the countdown timer's completion and from the skip button.
     */
    fun onCountdownFinished() {
        hidePrepareView()
        startExerciseView()
    }

    private fun stopVoice() {
        stopVoiceTimer()
        tts?.stop()
    }

    /**
     * Looks the view up nullably, so progress that arrives while no view exists is dropped.
     */
    override fun updateProgress(current: Int, percent: Int) {
        if (activity != null) {
            val workoutProgress = view?.findViewById<ViewWorkoutProgressIndicator>(R.id.workout_progress_indicator)
            workoutProgress?.setProgress(current, percent)
        }
    }

    private fun setupPauseView() {
        requireView().findViewById<ViewExercisePause>(R.id.view_pause).listener = this
        requireView().findViewById<ViewExercisePause>(R.id.view_pause).setCountdownListener(timerListener)
    }

    private fun setupExerciseView() {
        requireView().findViewById<ViewExercise>(R.id.view_exercise).setProgressListener(this)
        requireView().findViewById<ViewExercise>(R.id.view_exercise).listener = this
        requireView().findViewById<ViewExercise>(R.id.view_exercise).setCountDownListener(timerListener)
    }

    private fun setupBackButton() {
        requireView().findViewById<ImageButton>(R.id.btn_back).setColorFilter(Color.LTGRAY)
        updateSoundIcon()
    }

    private fun setupButtons() {
        requireView().findViewById<Button>(R.id.btn_skip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The countdown is stopped before the exercise starts at once.
                requireView().findViewById<ViewTimer>(R.id.start_workout_progress_bar).stopTimer()
                onCountdownFinished()
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                workoutView?.goBack()
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_sound).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                getSettings().toggleSound()
                updateSoundIcon()
                // Turning sound off also cuts current speech and any pending description.
                if (!SettingsStore.isSoundEnabled) {
                    stopVoice()
                }
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_video).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The URL is null when there is no current exercise and is passed to openVideo as
                // is.
                val videoUrl = currentExercise?.dto?.videoUrl()

                openVideo(videoUrl)
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_question).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The running timer is paused while the preview dialog is open; the dialog's
                // dismiss handler resumes it.
                pauseCurrentView()

                val exercise = currentExercise
                if (exercise != null) {
                    showExercisePreview(exercise)
                }
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_add_off).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showPurchaseDialog()
            }
        })
    }

    /**
     * Shows the volume-on or volume-off icon to match the current sound setting.
     */
    fun updateSoundIcon() {
        if (SettingsStore.isSoundEnabled) {
            requireView().findViewById<ImageButton>(R.id.btn_sound).setImageResource(R.drawable.ic_volume_up)
        } else {
            requireView().findViewById<ImageButton>(R.id.btn_sound).setImageResource(R.drawable.ic_volume_off)
        }
    }

    /**
     * Without a context no dialog is built; the preview's video link opens through the same
     * openVideo path as the video button.
     */
    private fun showExercisePreview(exercise: WorkoutExercise) {
        val context = context
        if (context == null) {
            return
        }
        val dialogView = layoutInflater.inflate(R.layout.dialog_exercise_preview, null) as RelativeLayout
        val dialogBuilder = MaterialDialog(context).customView(null, dialogView, false)
                .positiveButton(R.string.button_titles_close)
        dialogBuilder.onDismiss { resumeCurrentView() }
        dialogView.findViewById<ViewExercisePreview>(R.id.view_exercise_preview).bind(exercise, object : ViewExercisePreview.PreviewListener {
            override fun onVideoClicked(videoUrl: Uri) {
                openVideo(videoUrl)
            }
        })
        dialogBuilder.show()
    }

    /**
     * Speech is cut and the visible timer paused whenever the fragment leaves the foreground;
     * onResume undoes the pause only.
     */
    override fun onPause() {
        super.onPause()
        stopVoice()
        pauseCurrentView()
    }

    override fun onResume() {
        super.onResume()
        resumeCurrentView()
    }

    override fun onStop() {
        super.onStop()
        ViewUtils.dispose(loadSubscription)
    }

    override fun onDestroyView() {
        startSound.release()
        finishSound.release()
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            pauseCurrentView()
        } else {
            resumeCurrentView()
        }
    }

    /**
     * Resumes the timer of whichever view is shown: the countdown, the rest or a timed exercise.
     */
    private fun resumeCurrentView() {
        // The visible view decides which timer resumes, and the exercise view is the fallback when
        // neither prepare nor rest is showing.
        if (paused) {
            val viewPrepare = requireView().findViewById<LinearLayout>(R.id.view_prepare)
            if (viewPrepare.visibility == View.VISIBLE) {
                val timerView = requireView().findViewById<ViewTimer>(R.id.start_workout_progress_bar)
                timerView.resumeTimer()
            } else {
                val viewPause = requireView().findViewById<ViewExercisePause>(R.id.view_pause)
                if (viewPause.visibility == View.VISIBLE) {
                    viewPause.resumeTimer()
                } else {
                    requireView().findViewById<ViewExercise>(R.id.view_exercise).resumeTimer()
                }
            }
            paused = false
        }
    }

    private fun pauseCurrentView() {
        if (paused) {
            return
        }
        // The flag is set before the checks, so it stays set even when no view is visible and no
        // timer was paused.
        paused = true
        val viewPrepare = requireView().findViewById<LinearLayout>(R.id.view_prepare)
        if (viewPrepare.visibility == View.VISIBLE) {
            val timerView = requireView().findViewById<ViewTimer>(R.id.start_workout_progress_bar)
            timerView.pauseTimer()
        } else {
            val viewPause = requireView().findViewById<ViewExercisePause>(R.id.view_pause)
            if (viewPause.visibility == View.VISIBLE) {
                viewPause.pauseTimer()
            } else {
                val viewExercise = requireView().findViewById<ViewExercise>(R.id.view_exercise)
                if (viewExercise.visibility == View.VISIBLE) {
                    viewExercise.pauseTimer()
                }
            }
        }
    }

    /**
     * Time is recorded for the exercise just finished before the index moves to the next one.
     */
    private fun advance() {
        recordExerciseTime()
        exerciseIndex++
        showCurrentExercise()
    }

    /**
     * From index 0 this gives -1, which showCurrentExercise clamps back to 0 and so restarts the
     * countdown.
     */
    private fun previousExercise() {
        exerciseIndex--
        showCurrentExercise()
    }

    /**
     * Does nothing for an index outside the list. Example: an exercise begun at 10000 ms and ended
     * at 40000 ms stores 30000 in elapsedTimes and progressAt(30000) in progressValues.
     */
    private fun recordExerciseTime() {
        if (ExerciseUtils.isIndexOutOfRange(exercises, exerciseIndex)) {
            return
        }
        val elapsedTime = System.currentTimeMillis() - exerciseStartTime
        val exercise = exercises[exerciseIndex]
        val progress = exercise.progressAt(elapsedTime)
        progressValues[exerciseIndex] = progress
        elapsedTimes[exerciseIndex] = elapsedTime
    }

    private fun showCurrentExercise() {
        // Index 0 restarts the countdown, an index at or past the end finishes, and any other
        // valid index shows the rest screen; with 3 exercises, finishing the third makes the index
        // 3 and leads to finishWorkout.
        if (exerciseIndex < 0) {
            exerciseIndex = 0
        }
        // The number of exercises done equals the index, since every exercise before it has been
        // passed.
        requireView().findViewById<ViewWorkoutProgressIndicator>(R.id.workout_progress_indicator)
                .setExercisesDone(exerciseIndex)
        if (exerciseIndex == 0) {
            showFirstExercise()
        } else if (exerciseIndex >= exercises.size) {
            finishWorkout()
        } else if (!ExerciseUtils.isIndexOutOfRange(exercises, exerciseIndex)) {
            showPauseView()
        }
    }

    /**
     * Called from onDetach and onBackPressed; nothing is written before the first exercise is
     * finished or after a result has already been saved, and buildResult returns null without a
     * plan.
     */
    private fun savePartialResult() {
        if (resultSaved || exerciseIndex == 0) {
            return
        }
        val result = buildResult() ?: return
        resultSaved = true
        repository.saveResult(result)
    }

    /**
     * At index 0 or after an earlier save there is nothing new to write, so the plan is just
     * reset; program sessions are saved together with their program, others by a plain insert.
     */
    private fun finishWorkout() {
        if (exerciseIndex == 0 || resultSaved) {
            resetPlan()
            return
        }
        val plan = workoutPlan
        if (plan == null) {
            resetPlan()
            return
        }
        val program = this.program
        if (program != null) {
            saveProgramResult(plan, program)
        } else {
            saveWorkoutResult(plan)
        }
    }

    /**
     * Increments the done-workout count used by RateManager, only while an activity is attached.
     */
    fun countFinishedWorkout() {
        val activity = activity
        if (activity != null) {
            RateManager.get(activity).incrementDoneWorkouts()
        }
    }

    /**
     * resultSaved is set before the insert starts, so a detach or back press during the write does
     * not add a partial copy. The insert runs on the io scheduler; success counts the workout and
     * opens the result screen, failure resets the plan.
     */
    private fun saveWorkoutResult(plan: WorkoutPlan) {
        resultSaved = true
        val result = WorkoutResult(
                progressValues, elapsedTimes, plan, workoutStartTime
        )
        result.completed = true
        disposables.add(Observable.fromCallable(object : Callable<Long?> {
            override fun call(): Long? {
                return repository.database.workoutResultDao().insert(result)
            }
        }).singleOrError()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : io.reactivex.functions.BiConsumer<Long?, Throwable?> {
                    override fun accept(aLong: Long?, throwable: Throwable?) {
                        if (throwable != null) {
                            Log.w(fragmentTag, throwable)
                            resetPlan()
                        } else {
                            countFinishedWorkout()
                            navigateToResult(result, plan)
                        }
                    }
                }))
    }

    /**
     * Success needs no error and a positive returned id; anything else resets the plan, and
     * workoutPlan is cleared in both cases.
     */
    private fun saveProgramResult(plan: WorkoutPlan, program: Program) {
        resultSaved = true
        val result = WorkoutResult(
                progressValues, elapsedTimes, plan, workoutStartTime
        )
        result.completed = true
        result.programId = program.id
        disposables.add(
                repository.database
                        .workoutResultDao()
                        .insertWithProgram(result, program)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(object : io.reactivex.functions.BiConsumer<Long?, Throwable?> {
                            override fun accept(
                                    aLong: Long?,
                                    throwable: Throwable?
                            ) {
                                if (throwable != null) {
                                    Log.w(fragmentTag, throwable)
                                }
                                if (throwable == null && aLong!! > 0) {
                                    countFinishedWorkout()
                                    navigateToResult(result, plan)
                                } else {
                                    resetPlan()
                                }
                                workoutPlan = null
                            }
                        })
        )
    }

    /**
     * Clearing workoutPlan makes buildResult return null, so no partial result can be saved
     * afterwards.
     */
    override fun resetPlan() {
        super.resetPlan()
        workoutPlan = null
    }

    /**
     * Passes the custom workout along too, which is null for plan-based sessions.
     */
    private fun navigateToResult(result: WorkoutResult, plan: WorkoutPlan) {
        val navigator = navigator
        navigator?.navigateTo(
                WorkoutResultFragment.newInstance(result, plan, myWorkout)
        )
    }

    /**
     * Unlike the finish paths, this result is not marked completed; it carries the program id only
     * when a program is set.
     */
    private fun buildResult(): WorkoutResult? {
        val plan = workoutPlan ?: return null
        val result = WorkoutResult(
                progressValues, elapsedTimes, plan, workoutStartTime
        )
        val program = program
        if (program != null) {
            result.programId = program.id
        }
        return result
    }

    /**
     * Time-based exercises use the seconds template with the duration, others the repetitions
     * template with the count.
     */
    private fun repetitionText(exercise: WorkoutExercise): String {
        return if (exercise.isTimeBased()) getString(
                R.string.voice_template_number_of_repetitions_in_seconds, exercise.duration
        ) else getString(R.string.voice_template_number_of_repetitions, exercise.repetitions)
    }

    /**
     * QUEUE_FLUSH interrupts anything being spoken; from Lollipop on the four-argument overload is
     * used.
     */
    fun speak(text: String) {
        if (isVoiceMuted) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null)
        }
    }

    /**
     * QUEUE_ADD plays after what is already queued instead of interrupting it.
     */
    fun speakQueued(text: String) {
        if (isVoiceMuted) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
        } else {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null)
        }
    }

    /**
     * The rest phrase flushes earlier speech, then the next exercise and its delayed description
     * are queued behind it.
     */
    private fun speakRest() {
        if (isVoiceMuted) {
            return
        }
        val text = getString(R.string.voice_template_have_a_rest)
        speak(text)
        speakNextExercise()
    }

    /**
     * The mute check lives in speakQueued, and the description is scheduled whenever sound is
     * enabled, even while speech is not ready.
     */
    fun speakNextExercise() {
        val exercise = currentExercise
        if (exercise != null) {
            val reps = repetitionText(exercise)
            val text = getString(
                    R.string.voice_template_next_exercise,
                    exercise.localizedFields.localizedName,
                    reps
            )
            speakQueued(text)
            val description = exercise.localizedFields.voiceText
            scheduleSpeech(description)
        }
    }

    /**
     * Queues the current exercise's name and repetition text when it starts.
     */
    private fun speakExerciseStart() {
        if (isVoiceMuted) {
            return
        }
        val exercise = currentExercise
        if (exercise != null) {
            val reps = repetitionText(exercise)
            val text = getString(
                    R.string.voice_template_exercise_start,
                    exercise.localizedFields.localizedName,
                    reps
            )
            speakQueued(text)
        }
    }

    /**
     * Speech is muted until the engine reports a supported language and whenever sound is turned
     * off.
     */
    private val isVoiceMuted: Boolean
        get() = !ttsReady || !SettingsStore.isSoundEnabled

    private fun stopVoiceTimer() {
        ViewUtils.dispose(voiceSubscription)
    }

    // Speaks the exercise description after a short delay
    private fun scheduleSpeech(description: String?) {
        // Any pending description is cancelled first, so only the latest one is spoken, 4 seconds
        // after scheduling; a null description schedules nothing.
        stopVoiceTimer()
        if (!SettingsStore.isSoundEnabled) {
            return
        }
        if (description != null) {
            voiceSubscription = Observable.just(description)
                    .singleOrError()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .delay(4L, TimeUnit.SECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : io.reactivex.functions.BiConsumer<String?, Throwable?> {
                        override fun accept(
                                s: String?,
                                throwable: Throwable?
                        ) {
                            // The delayed text goes through speakQueued, so the mute state at
                            // delivery time still applies.
                            if (s != null) {
                                speakQueued(s)
                            }
                        }
                    })
        }
    }

    /**
     * Without billing nothing subscribes; each purchase event re-evaluates the ads-off button, and
     * errors go to ErrorLogger.
     */
    private fun subscribePurchaseEvents() {
        val billing = this.billing
        if (billing != null) {
            disposables.add(
                    billing.observePurchases().subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    object : io.reactivex.functions.Consumer<Any?> {
                                        override fun accept(event: Any?) {
                                            updateAdsOffButtonVisibility()
                                        }
                                    },
                                    ErrorLogger
                            )
            )
        }
    }

    /**
     * The ads-off button is visible only while no purchase is recorded.
     */
    private fun updateAdsOffButtonVisibility() {
        ViewUtils.setVisible(
                requireView().findViewById<ImageButton>(R.id.btn_add_off),
                !isPurchased()
        )
    }

    // Maps a stored setting to a TTS rate, 50 being normal speed, never below 0.1
    private fun toSpeechRate(value: Int): Float {
        // Example: a stored 50 gives 1.0 and 25 gives 0.5, while 5 or 0 end at the 0.1 floor.
        val speechRate = value / 50f
        return if (speechRate > .1f) speechRate else .1f
    }
}
