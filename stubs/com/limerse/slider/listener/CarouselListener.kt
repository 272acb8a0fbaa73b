// Stands in for the image-carousel library com.limerse.slider: click callback of an ImageCarousel.
package com.limerse.slider.listener

import com.limerse.slider.model.CarouselItem

interface CarouselListener {
    fun onClick(position: Int, carouselItem: CarouselItem)
}
