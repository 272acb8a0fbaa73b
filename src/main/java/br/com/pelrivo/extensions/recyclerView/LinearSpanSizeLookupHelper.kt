/*
 * Treats a LinearLayoutManager's list as one span for InsetItemDecoration: every item has span
 * index 0 and size 1, and only orientation comes from the manager.
 */
package br.com.pelrivo.extensions.recyclerView

import androidx.recyclerview.widget.LinearLayoutManager

class LinearSpanSizeLookupHelper(layoutManager: LinearLayoutManager) :
    InsetItemDecoration.SpanSizeLookupHelper<LinearLayoutManager>(layoutManager) {

    override val orientation: Int
        get() = layoutManager.orientation

    override val spanCount: Int
        get() = 1

    override fun getSpanIndex(position: Int): Int {
        return 0
    }

    override fun getSpanSize(position: Int): Int {
        return 1
    }
}
