/*
 * Answers InsetItemDecoration's span queries for a GridLayoutManager, reading orientation and span
 * count live from the manager.
 */
package br.com.pelrivo.extensions.recyclerView

import androidx.recyclerview.widget.GridLayoutManager

class GridSpanSizeLookupHelper(layoutManager: GridLayoutManager) :
    InsetItemDecoration.SpanSizeLookupHelper<GridLayoutManager>(layoutManager) {
    /**
     * Captured once, so a lookup set on the manager later isn't used; its span index cache is
     * turned on for repeated queries.
     */
    private val spanSizeLookup: GridLayoutManager.SpanSizeLookup = layoutManager.spanSizeLookup.apply {
        isSpanIndexCacheEnabled = true
    }

    override val orientation: Int
        get() = layoutManager.orientation

    override val spanCount: Int
        get() = layoutManager.spanCount

    override fun getSpanIndex(position: Int): Int {
        return spanSizeLookup.getSpanIndex(position, spanCount)
    }

    override fun getSpanSize(position: Int): Int {
        return spanSizeLookup.getSpanSize(position)
    }
}
