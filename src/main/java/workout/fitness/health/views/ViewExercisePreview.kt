/*
 * Inflates the preview layout and, in bind, fills it from one WorkoutExercise. The picture loads
 * through CipherHelper into this view's own CompositeDisposable. The video button hands the
 * exercise's Uri to the PreviewListener.
 */
package workout.fitness.health.views

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import workout.fitness.health.R
import workout.fitness.health.helpers.CipherHelper
import workout.fitness.health.models.WorkoutExercise

/**
 * An exercise's picture, name and description, with a button to its video.
 */
class ViewExercisePreview(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val disposables = CompositeDisposable()

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_exercise_preview, this, true)
    }

    fun bind(exercise: WorkoutExercise, listener: PreviewListener) {
        // The weak reference lets a detached view be collected while the load runs. The path
        // follows the user's gender at the time bind is called.
        CipherHelper.getInstance(context).loadImage(WeakReference(findViewById<ImageView>(R.id.img_preview)),
            exercise.dto.urlBaseOnSettings, disposables)
        findViewById<TextView>(R.id.txt_preview_name).text = exercise.localizedFields.localizedName
        // voiceText may be null, which leaves the description empty.
        findViewById<TextView>(R.id.txt_preview_description).text = exercise.localizedFields.voiceText
        findViewById<Button>(R.id.btn_video).setOnClickListener { listener.onVideoClicked(exercise.dto.videoUrl()) }
    }

    override fun onDetachedFromWindow() {
        // clear, not dispose, drops loads that are still running but keeps the composite usable
        // for a later bind.
        disposables.clear()
        super.onDetachedFromWindow()
    }

    interface PreviewListener {
        fun onVideoClicked(videoUrl: Uri)
    }
}
