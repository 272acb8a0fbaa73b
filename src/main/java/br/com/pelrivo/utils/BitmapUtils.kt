/*
 * Decodes an image file into a bitmap downsampled toward a requested size by reading the file
 * twice: once for its dimensions only, once for the pixels at the chosen sample size.
 */
package br.com.pelrivo.utils

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

class BitmapUtils {
    companion object {

        fun decodeImageFromFiles(path: String, width: Int, height: Int): Bitmap {
            val scaleOptions = BitmapFactory.Options()
            scaleOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, scaleOptions)

            var scale = 1
            // Integer division throughout; the loop stops at the first scale where both halved
            // dimensions fall below the targets, e.g. a 4000x3000 file with a 1000x1000 target
            // ends at scale 3, since 4000/3/2 is 666 and 3000/3/2 is 500.
            while (scaleOptions.outWidth / scale / 2 >= width || scaleOptions.outHeight / scale / 2 >= height)
                scale++

            val outOptions = BitmapFactory.Options()
            // A fresh Options object leaves inJustDecodeBounds off, so this pass returns real
            // pixels.
            outOptions.inSampleSize = scale
            return BitmapFactory.decodeFile(path, outOptions)
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private fun sizeOf(data: Bitmap): Int {

            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                data.rowBytes * data.height
            } else {
                data.allocationByteCount
            }
        }
    }
}
