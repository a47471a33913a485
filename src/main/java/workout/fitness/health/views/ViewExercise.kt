/*
 * Shows one exercise of a workout at a time, taken from the list given to setData. A timed
 * exercise gets a countdown bar. A counted exercise gets a done bar and a title with the
 * repetitions highlighted. The image is loaded through CipherHelper in both cases. The caller sets
 * the list and the listener, then calls bindExercise per index, and an index past the list reports
 * onFinished. Pause, resume and release are forwarded to the time bar, and the timer is stopped
 * when the view is detached.
 */
package workout.fitness.health.views

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import workout.fitness.health.R
import workout.fitness.health.helpers.CipherHelper
import workout.fitness.health.utils.ExerciseUtils
import workout.fitness.health.utils.ViewUtils
import workout.fitness.health.listeners.CountDownListener
import workout.fitness.health.models.WorkoutExercise

class ViewExercise : RelativeLayout {
    /**
     * Replaced as a whole by setData; bindExercise indexes into it and passes its size to the done
     * bar.
     */
    private var exercises: List<WorkoutExercise> = listOf()
    val cipherHelper = CipherHelper.getInstance(context)
    private val highlightColor = ViewUtils.getHighlightColor(context)

    /**
     * Assigning the listener wires it into both bars and the previous button in one step.
     * Assigning null hands null to both bars and leaves the button doing nothing.
     */
    var listener: ViewExerciseListener? = null
        set(listener) {
            field = listener

            findViewById<ViewExerciseDoneBar>(R.id.done_bar).setListener(listener)
            findViewById<ViewExerciseTimeBar>(R.id.time_bar).setListener(listener)
            findViewById<Button>(R.id.btn_previous).setOnClickListener { listener?.onPreviousExercise() }
        }

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_exercise, this, true)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_exercise, this, true)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_exercise, this, true)
    }

    override fun onDetachedFromWindow() {
        // The stop is guarded so a failure during teardown is only printed and
        // super.onDetachedFromWindow still runs.
        try {
            releaseTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDetachedFromWindow()
    }

    fun setCountDownListener(listener: CountDownListener?) {
        findViewById<ViewExerciseTimeBar>(R.id.time_bar).setIntervalListener(listener)
    }

    fun setProgressListener(listener: ViewExerciseTimeBar.ProgressListener) {
        findViewById<ViewExerciseTimeBar>(R.id.time_bar).setProgressListener(listener)
    }

    /**
     * When ExerciseUtils.isIndexOutOfRange flags the index, onFinished is called and nothing is bound.
     */
    fun bindExercise(index: Int, disposeBag: CompositeDisposable) {
        if (ExerciseUtils.isIndexOutOfRange(exercises, index)) {
            listener?.onFinished()
            return
        }

        val item = exercises[index]
        if (item.isTimeBased()) {
            findViewById<ViewExerciseTimeBar>(R.id.time_bar).let { it.visibility = VISIBLE }
            findViewById<ViewExerciseDoneBar>(R.id.done_bar).let { it.visibility = GONE }

            findViewById<ViewExerciseTimeBar>(R.id.time_bar).setNewTimer(item.duration)
            findViewById<TextView>(R.id.txt_exercise_name).let {
                it.text = item.localizedFields.localizedName
            }
        } else {
            findViewById<ViewExerciseTimeBar>(R.id.time_bar).let { it.visibility = GONE }
            // Hiding the bar alone would leave an earlier timed exercise counting down, so its
            // timer is stopped as well.
            findViewById<ViewExerciseTimeBar>(R.id.time_bar).stopTimer()

            findViewById<ViewExerciseDoneBar>(R.id.done_bar).let { it.visibility = VISIBLE }
            // The done bar gets the zero-based index and the total, e.g. 2 and 5 for the third of
            // five exercises.
            findViewById<ViewExerciseDoneBar>(R.id.done_bar).setProgress(index, exercises.size)

            findViewById<TextView>(R.id.txt_exercise_name).text = buildExerciseTitle(item)
        }

        // Runs for both kinds of exercise. The image view is passed as a weak reference and the
        // load is tied to the caller's disposeBag.
        cipherHelper.loadImage(WeakReference(findViewById<ImageView>(R.id.img_exercise)), item.dto.urlBaseOnSettings, disposeBag)
    }

    fun releaseTimer() {
        findViewById<ViewExerciseTimeBar>(R.id.time_bar).stopTimer()
    }

    fun pauseTimer() {
        findViewById<ViewExerciseTimeBar>(R.id.time_bar).pauseTimer()
    }

    /**
     * Only a timed exercise's bar has a timer to resume.
     */
    fun resumeTimer() {
        findViewById<ViewExerciseTimeBar>(R.id.time_bar).let { if (it.visibility == VISIBLE) it.resumeTimer() }
    }

    fun setData(data: List<WorkoutExercise>) {
        this.exercises = data
    }

    /**
     * Appends the formatted repetitions to the name and colours only that suffix. If the name is
     * "Squats" and the template yields "x12", the title "Squats x12" has length 10 and the span
     * covers 7 to 10.
     */
    private fun buildExerciseTitle(item: WorkoutExercise): SpannableString {
        val repetitions = context.getString(R.string.template_repetitions_multiplier, item.repetitions)
        val title = item.localizedFields.localizedName + " " + repetitions
        val length = title.length
        val span = SpannableString(title)
        span.setSpan( ForegroundColorSpan(highlightColor),
            length - repetitions.length, length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return span
    }

    /**
     * bindExercise calls onFinished, the previous button calls onPreviousExercise, and the rest
     * screen calls onSkip. Both bars also receive this listener.
     */
    interface ViewExerciseListener {
        fun onFinished()

        fun onPause()

        fun onSkip()

        fun onPreviousExercise()
    }
}
