package br.com.pelrivo.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class AdMobUtils {
    companion object {
        // Banner for show in the list
        const val listItemBannerId = "ca-app-pub-0000000000000000/LIST_ITEM_BANNER_ID"
        // Banner for show in anchored position
        const val anchorBottomBannerId = "ca-app-pub-0000000000000000/ANCHOR_BOTTOM_BANNER_ID"

        /**
         * The view is added to the container before its size is set. The width comes from the
         * container, or from the screen if the container has no width yet.
         */
        fun showAdaptiveBanner(applicationContext: Context, windowManager: WindowManager, containerView: FrameLayout, adUnitId: String) {
            // Initialize the Mobile Ads SDK
            MobileAds.initialize(applicationContext) {}

            val adView = AdView(applicationContext)
            containerView.addView(adView)
            adView.adUnitId = adUnitId
            adView.adSize = getAdSize(applicationContext, windowManager, containerView)

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }

        private fun getAdSize(
                applicationContext: Context,
                windowManager: WindowManager,
                containerView: View
        ): AdSize {
            // Determine the screen width (less decorations) to use for the ad width.
            // If the ad hasn't been laid out, default to the full screen width.

            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = containerView.width.toFloat()
            // A width of 0 means the container has not been laid out yet.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            // The adaptive size takes a width in dp, e.g. 1080 px at density 2.75 gives 392 dp
            // after truncation.
            val adWidth = (adWidthPixels / density).toInt()

            // Get Adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    applicationContext,
                    adWidth
            )
        }
    }
}
