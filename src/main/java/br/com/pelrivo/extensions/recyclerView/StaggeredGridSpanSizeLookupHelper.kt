package br.com.pelrivo.extensions.recyclerView

import androidx.recyclerview.widget.StaggeredGridLayoutManager

class StaggeredGridSpanSizeLookupHelper(layoutManager: StaggeredGridLayoutManager) :
    InsetItemDecoration.SpanSizeLookupHelper<StaggeredGridLayoutManager>(layoutManager) {
    override val orientation: Int
        get() = layoutManager.orientation

    override val spanCount: Int
        get() = layoutManager.spanCount

    override fun getSpanIndex(position: Int): Int {
        return getLayoutParams(position).spanIndex
    }

    override fun getSpanSize(position: Int): Int {
        // A full-span item covers every span, so its size equals spanCount.
        return if (getLayoutParams(position).isFullSpan) {
            spanCount
        } else 1
    }

    private fun getLayoutParams(position: Int): StaggeredGridLayoutManager.LayoutParams {
        // Reads params from the attached child laid out at this position and throws if no child
        // is attached for it.
        val child = layoutManager.findViewByPosition(position)
        return child!!.layoutParams as StaggeredGridLayoutManager.LayoutParams
    }
}
