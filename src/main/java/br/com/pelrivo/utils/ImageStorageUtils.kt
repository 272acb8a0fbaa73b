/*
 * Writes a bitmap as a JPEG at quality 50 into an app-private directory and returns the file's
 * absolute path.
 */
package br.com.pelrivo.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageStorageUtils {
    companion object {

        fun saveToInternalStorage(context: Context, imageName: String, bitmapImage: Bitmap): String {
            val cw = ContextWrapper(context)
            // path to /data/data/<package>/app_imageDir
            val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
            // The name gets a .jpg suffix, so saving twice under one name writes to the same file
            // and replaces its contents.
            val mypath = File(directory, "$imageName.jpg")

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(mypath)
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 50, fos)

            } catch (e: Exception) {
                // An exception while opening or compressing is printed and swallowed, and
                // execution still reaches the same return of the path.
                e.printStackTrace()
            } finally {
                try {
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return mypath.absolutePath
        }
    }
}
