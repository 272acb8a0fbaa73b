// Stands in for the image-carousel library com.limerse.slider: one item of an ImageCarousel.
package com.limerse.slider.model

/** An image to show, by URL; [headers] is free data the app attaches to the item. */
data class CarouselItem(val imageUrl: String? = null, val headers: Map<String, String?>? = null)
