// Stands in for the image-carousel library com.limerse.slider: a horizontally scrolling row of
// full-width images loaded with Picasso; a click on an image reports its position and item.
// Autoplay, infinite looping, navigation buttons and the indicator are accepted and not shown.
package com.limerse.slider

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.limerse.slider.listener.CarouselListener
import com.limerse.slider.model.CarouselItem
import com.squareup.picasso.Picasso

class ImageCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val row = LinearLayout(context)
    private var listener: CarouselListener? = null

    init {
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Cancels pending image loads when the lifecycle's owner is destroyed. */
    fun registerLifecycle(lifecycle: Lifecycle) = lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) for (i in 0 until row.childCount) Picasso.get().cancelRequest(row.getChildAt(i) as ImageView)
    })

    fun setCarouselListener(listener: CarouselListener?) { this.listener = listener }
    // Accepted, not acted on (see the top of the file).
    fun setAutoPlay(on: Boolean) {}
    fun setInfiniteCarousel(on: Boolean) {}
    fun setShowNavigationButtons(on: Boolean) {}
    fun setShowIndicator(on: Boolean) {}

    fun setData(items: List<CarouselItem>) {
        row.removeAllViews()
        val w = if (width > 0) width else resources.displayMetrics.widthPixels
        items.forEachIndexed { position, item ->
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setOnClickListener { listener?.onClick(position, item) }
            }
            row.addView(image, LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT))
            if (!item.imageUrl.isNullOrEmpty()) Picasso.get().load(item.imageUrl).into(image)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && w != oldw) post { for (i in 0 until row.childCount) row.getChildAt(i).layoutParams.width = w; row.requestLayout() }
    }
}
