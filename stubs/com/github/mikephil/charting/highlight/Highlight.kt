// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a selected value; for a pie, [x] is the slice's index.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float)
