/*
 * Wraps a circular progress indicator so that its centre label counts down how many steps remain
 * instead of how many are done. Each constructor inflates the same layout and installs a text
 * adapter that subtracts the current progress from the indicator's maximum. setProgress then
 * supplies both numbers.
 */
package workout.fitness.health.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import workout.fitness.health.R

class ViewDaysLeftProgress : ConstraintLayout {

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_program_progress, this, true)
        findViewById<CircularProgressIndicator>(R.id.circular_progress).let {
            it.setProgressTextAdapter(object : CircularProgressIndicator.ProgressTextAdapter {
                override fun formatText(progress: Double): String {
                    // The maximum is read each time the text is formatted, not captured once. For
                    // example, maxProgress 30 and progress 12 display "18", and toInt drops any
                    // fraction.
                    return (findViewById<CircularProgressIndicator>(R.id.circular_progress).maxProgress - progress).toInt().toString()
                }
            })
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_program_progress, this, true)
        findViewById<CircularProgressIndicator>(R.id.circular_progress).let {
            it.setProgressTextAdapter(object : CircularProgressIndicator.ProgressTextAdapter {
                override fun formatText(progress: Double): String {
                    return (findViewById<CircularProgressIndicator>(R.id.circular_progress).maxProgress - progress).toInt().toString()
                }
            })
        }
    }


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_program_progress, this, true)
        findViewById<CircularProgressIndicator>(R.id.circular_progress).let {
            it.setProgressTextAdapter(object : CircularProgressIndicator.ProgressTextAdapter {
                override fun formatText(progress: Double): String {
                    return (findViewById<CircularProgressIndicator>(R.id.circular_progress).maxProgress - progress).toInt().toString()
                }
            })
        }
    }

    /**
     * The maximum is assigned before the current value because the label adapter reads
     * maxProgress. The text produced when current progress is set therefore already subtracts from
     * the new maximum.
     */
    fun setProgress(currentProgress: Int, maxProgress: Int) {
        findViewById<CircularProgressIndicator>(R.id.circular_progress).let {
            it.maxProgress = maxProgress.toDouble()
        }

        findViewById<CircularProgressIndicator>(R.id.circular_progress).let {
            it.setCurrentProgress(currentProgress.toDouble())
        }
    }
}
