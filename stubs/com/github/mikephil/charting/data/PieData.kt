// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): entries and data of a pie chart.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.formatter.ValueFormatter

open class Entry(var x: Float = 0f, var y: Float = 0f, var data: Any? = null)

/** A slice: its value is [y]; [data] is free for the app. */
class PieEntry(value: Float, data: Any? = null) : Entry(0f, value, data)

class PieDataSet(val entries: List<PieEntry>, val label: String?) {
    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))
    var sliceSpace = 0f
    var drawIcons = true
        private set
    fun setDrawIcons(on: Boolean) { drawIcons = on }
}

class PieData(val dataSet: PieDataSet) {
    var valueFormatter: ValueFormatter? = null; private set
    var valueTextSize = 13f; private set
    var valueTextColor = Color.BLACK; private set
    var valueTypeface: Typeface? = null; private set
    fun setValueFormatter(f: ValueFormatter?) { valueFormatter = f }
    fun setValueTextSize(sp: Float) { valueTextSize = sp }
    fun setValueTextColor(color: Int) { valueTextColor = color }
    fun setValueTypeface(tf: Typeface?) { valueTypeface = tf }
}
