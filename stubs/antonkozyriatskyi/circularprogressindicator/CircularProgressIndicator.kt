// Stand-in for the CircularProgressIndicator library (antonkozyriatskyi.circularprogressindicator),
// which no registry here serves: a small replacement written from this app's calls.
package antonkozyriatskyi.circularprogressindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * An arc of the progress out of maxProgress, with the adapter's text in its middle.
 */
class CircularProgressIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var maxProgress = 100.0
        set(value) {
            field = value
            invalidate()
        }
    private var progress = 0.0
    private var textAdapter: ProgressTextAdapter? = null
    private val density = resources.displayMetrics.density
    /**
     * The arc's colour and width are fixed here, and no XML attribute of this view is read. The
     * library instead styles the arc and text from its own attributes.
     */
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * density
        color = Color.rgb(0x43, 0xA0, 0x47)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 24 * density
        textAlign = Paint.Align.CENTER
        color = Color.BLACK
    }

    fun setCurrentProgress(progress: Double) {
        this.progress = progress
        invalidate()
    }

    fun setProgressTextAdapter(adapter: ProgressTextAdapter) {
        textAdapter = adapter
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = arcPaint.strokeWidth
        val sweep = if (maxProgress > 0) (360 * progress / maxProgress).toFloat() else 0f
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, sweep, false, arcPaint)
        val text = textAdapter?.formatText(progress) ?: progress.toInt().toString()
        canvas.drawText(text, width / 2f, height / 2f + textPaint.textSize / 3, textPaint)
    }

    interface ProgressTextAdapter {
        fun formatText(progress: Double): String
    }
}
