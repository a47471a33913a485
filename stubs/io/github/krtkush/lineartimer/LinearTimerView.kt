// Stand-in for the LinearTimer library (io.github.krtkush.lineartimer), which no registry here serves:
// a small replacement written from this app's calls.
package io.github.krtkush.lineartimer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the arc of the time left.
 */
class LinearTimerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private var radius = 40 * density
    private var timeLeft = 1f
    /**
     * The stroke colour is fixed, and radius and width change only through the setters. The
     * library also takes them from its XML attributes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0x43, 0xA0, 0x47)
        strokeWidth = 8 * density
    }

    fun setCircleRadiusInDp(radius: Int) {
        this.radius = radius * density
        invalidate()
    }

    fun setStrokeWidthInDp(width: Int) {
        paint.strokeWidth = width * density
        invalidate()
    }

    internal fun setTimeLeft(fraction: Float) {
        timeLeft = fraction
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (2 * radius + paint.strokeWidth).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val y = height / 2f
        canvas.drawArc(x - radius, y - radius, x + radius, y + radius, -90f, 360f * timeLeft, false, paint)
    }
}
