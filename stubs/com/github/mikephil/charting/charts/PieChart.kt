// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a pie chart view. It draws one
// arc per entry of its data set, clockwise from the top, sweep proportional to the value, in the
// data set's colours (cycled), with the values written on the slices and an optional centre hole.
// A touch on a slice calls the listener with that entry and a Highlight whose x is its index.
package com.github.mikephil.charting.charts

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Radii of the hole and of the translucent ring around it, in percent of the pie's radius. */
    var holeRadius = 50f
    var transparentCircleRadius = 55f
    val description = Description()
    val legend = Legend()
    var data: PieData? = null
        set(value) { field = value; invalidate() }
    private var listener: OnChartValueSelectedListener? = null
    private var phase = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    fun setOnChartValueSelectedListener(l: OnChartValueSelectedListener?) { listener = l }

    /** Entry labels are not drawn (the entries have none); the colour is kept for them. */
    fun setEntryLabelColor(color: Int) { entryLabelColor = color }
    private var entryLabelColor = Color.WHITE

    /** Grows the slices from nothing over [durationMillis]. */
    fun animateY(durationMillis: Int, easing: TimeInterpolator) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong(); interpolator = easing
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
        }.start()
    }

    private fun radius() = min(width, height) / 2f * 0.95f
    private fun total() = data?.dataSet?.entries?.sumOf { it.y.toDouble() }?.toFloat() ?: 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val set = data?.dataSet ?: return
        val total = total()
        if (total <= 0f || set.colors.isEmpty()) return
        val cx = width / 2f; val cy = height / 2f; val r = radius()
        oval.set(cx - r, cy - r, cx + r, cy + r)
        val gap = Math.toDegrees(dp(set.sliceSpace) / r.toDouble()).toFloat()
        var angle = 270f
        paint.style = Paint.Style.FILL
        set.entries.forEachIndexed { i, e ->
            val sweep = e.y / total * 360f * phase
            paint.color = set.colors[i % set.colors.size]
            canvas.drawArc(oval, angle + gap / 2, (sweep - gap).coerceAtLeast(0f), true, paint)
            angle += sweep
        }
        paint.color = Color.WHITE
        paint.alpha = 100
        canvas.drawCircle(cx, cy, r * transparentCircleRadius / 100f, paint)
        paint.alpha = 255
        canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint)
        val d = data!!
        paint.color = d.valueTextColor; paint.textSize = sp(d.valueTextSize); paint.typeface = d.valueTypeface
        paint.textAlign = Paint.Align.CENTER
        val textR = (r + r * holeRadius / 100f) / 2f
        angle = 270f
        for (e in set.entries) {
            val sweep = e.y / total * 360f * phase
            val mid = Math.toRadians((angle + sweep / 2).toDouble())
            val text = d.valueFormatter?.getFormattedValue(e.y) ?: e.y.toString()
            if (sweep > 0f) canvas.drawText(text, cx + textR * cos(mid).toFloat(), cy + textR * sin(mid).toFloat(), paint)
            angle += sweep
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) performClick().also { select(event.x, event.y) }
        return true
    }

    override fun performClick() = super.performClick()

    /** Finds the slice under (x, y), by distance from the centre and angle from the top. */
    private fun select(x: Float, y: Float) {
        val entries = data?.dataSet?.entries.orEmpty(); val total = total(); val r = radius()
        val dist = hypot(x - width / 2f, y - height / 2f)
        var i = -1
        if (total > 0f && dist <= r && dist >= r * holeRadius / 100f) {
            val a = (Math.toDegrees(atan2((y - height / 2f).toDouble(), (x - width / 2f).toDouble())).toFloat() + 90f + 360f) % 360f
            var end = 0f
            i = entries.indexOfFirst { end += it.y / total * 360f; a < end }
        }
        if (i < 0) listener?.onNothingSelected() else listener?.onValueSelected(entries[i], Highlight(i.toFloat(), entries[i].y))
    }

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)
}
