// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): value formatters.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.charts.PieChart
import java.text.DecimalFormat

abstract class ValueFormatter { abstract fun getFormattedValue(value: Float): String }

/** Formats slice values with [mFormat]; the chart never turns values into percentages here. */
class PercentFormatter(@Suppress("UNUSED_PARAMETER") chart: PieChart? = null) : ValueFormatter() {
    @JvmField var mFormat = DecimalFormat("###,###,##0.0")
    override fun getFormattedValue(value: Float): String = mFormat.format(value.toDouble())
}
