package br.com.pelrivo.extensions.recyclerView

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Spaces the items of a list or grid evenly: every gap between spans, and at both edges, is
 * `inset` wide (1% of the screen width, e.g. 10 px on a 1080 px screen), and rows are `inset` apart.
 */
class InsetItemDecoration(layoutManager: RecyclerView.LayoutManager, screenWidth: Int) : RecyclerView.ItemDecoration() {

    private val inset: Int = screenWidth / 100

    // GridLayoutManager extends LinearLayoutManager, so it must be matched first.
    private val spanSizeLookupHelper: SpanSizeLookupHelper<*> = when (layoutManager) {
        is GridLayoutManager -> GridSpanSizeLookupHelper(layoutManager)
        is StaggeredGridLayoutManager -> StaggeredGridSpanSizeLookupHelper(layoutManager)
        is LinearLayoutManager -> LinearSpanSizeLookupHelper(layoutManager)
        else -> throw IllegalArgumentException("Unsupported layout manager: ${layoutManager.javaClass.name}")
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return

        val spanCount = spanSizeLookupHelper.spanCount
        val spanIndex = spanSizeLookupHelper.getSpanIndex(position)
        val spanSize = spanSizeLookupHelper.getSpanSize(position)

        // Each item gives up the same total width, so all spans stay the same size.
        val start = inset - spanIndex * inset / spanCount
        val end = (spanIndex + spanSize) * inset / spanCount

        if (spanSizeLookupHelper.orientation == RecyclerView.VERTICAL) {
            outRect.set(start, inset / 2, end, inset / 2)
        } else {
            outRect.set(inset / 2, start, inset / 2, end)
        }
    }

    /**
     * Tells the decoration where an item sits: the span it starts at and how many spans it takes.
     */
    abstract class SpanSizeLookupHelper<T : RecyclerView.LayoutManager>(val layoutManager: T) {
        abstract val orientation: Int
        abstract val spanCount: Int
        abstract fun getSpanIndex(position: Int): Int
        abstract fun getSpanSize(position: Int): Int
    }
}
