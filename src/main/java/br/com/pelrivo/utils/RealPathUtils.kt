package br.com.pelrivo.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

class RealPathUtils {
    companion object {

        /**
         * File path behind an image picked from the camera or the gallery, or null when the
         * provider gives no file path (the caller then skips reading EXIF).
         */
        fun getRealPath(context: Context, uri: Uri): String? {
            if ("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }
            if (!"content".equals(uri.scheme, ignoreCase = true)) {
                return null
            }

            // A media document such as "image:42" is looked up by its id in the images table.
            if (DocumentsContract.isDocumentUri(context, uri)
                && uri.authority == "com.android.providers.media.documents") {
                val id = DocumentsContract.getDocumentId(uri).split(":").last()
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${MediaStore.Images.Media._ID}=?", arrayOf(id))
            }

            return getDataColumn(context, uri, null, null)
        }

        private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
            val column = MediaStore.Images.Media.DATA
            try {
                context.contentResolver.query(uri, arrayOf(column), selection, selectionArgs, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(column)
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
