// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the easing curve the app animates with.
package com.github.mikephil.charting.animation

import android.animation.TimeInterpolator

object Easing {
    @JvmField val EaseInOutQuad = TimeInterpolator { t -> if (t < 0.5f) 2 * t * t else 1 - 2 * (1 - t) * (1 - t) }
}
