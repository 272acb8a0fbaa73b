// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): chart components (legend, description).
package com.github.mikephil.charting.components

/**
 * Keeps only an enabled flag and a custom legend list, with a text-less Description, unlike
 * MPAndroidChart's styled components.
 */
open class ComponentBase { var isEnabled = true }

class Description : ComponentBase()

class LegendEntry { var label: String? = null; var formColor: Int = 0 }

class Legend : ComponentBase() {
    var entries: List<LegendEntry> = emptyList()
        private set
    fun setCustom(entries: List<LegendEntry>) { this.entries = ArrayList(entries) }
}
