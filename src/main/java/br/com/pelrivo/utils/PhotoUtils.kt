/*
 * Lets an activity get a photo from the camera or the gallery and passes the resulting Intent to a
 * listener. showPhotoChoice opens a two-item list. The camera choice starts the capture intent
 * directly, while the gallery choice first checks storage permissions and may request them. The
 * host activity must forward its onRequestPermissionsResult and onActivityResult calls here,
 * because the gallery opens only after a granted permission result and the listener is called only
 * from onActivityResult.
 */
package br.com.pelrivo.utils

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import br.com.pelrivo.R

class PhotoUtils(val context: Context, val activity: AppCompatActivity, val listener: OnPhotoListener?) {

    /**
     * Order matters: index 0 is the read permission and index 1 is write, as startGalleryActivity
     * reads them.
     */
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun showPhotoChoice() {

        val takePhotoText = context.resources.getString(R.string.action_photo_camera)
        val selectPhotoFromGalleryText = context.resources.getString(R.string.action_photo_gallery)

        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        builder.setCancelable(true)
        builder.setItems(arrayOf(takePhotoText,
                selectPhotoFromGalleryText)) {
            _, i ->
            when (i) {
                REQUEST_CAMERA -> {
                    startCameraActivity()
                }
                REQUEST_GALLERY -> {
                    startGalleryActivity()
                }
            }
        }
        builder.create().show()
    }

    private fun startCameraActivity() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle image capture, nothing is started and the listener never gets a
        // result.
        if (intent.resolveActivity(context.packageManager) != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA)
        }
    }

    private fun startGalleryActivity() {
        val readPermission = ActivityCompat.checkSelfPermission(context, permissions[0])
        val writePermission = ActivityCompat.checkSelfPermission(context, permissions[1])

        if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
            // Requests both permissions under code REQUEST_GALLERY; the gallery is then opened
            // from onRequestPermissionsResult rather than here.
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_GALLERY)
            return
        }

        openGallery()
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_GALLERY) {

            // Only the first result, the read permission, is checked before the gallery is opened.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // Both request codes pass the same Intent to the listener; a non-OK result or a null
        // listener does nothing.
        if (resultCode == RESULT_OK) {
            if (listener != null) {
                if (requestCode == REQUEST_CODE_CAMERA) {
                    listener.onPhoto(data)
                } else if (requestCode == REQUEST_CODE_GALLERY) {
                    listener.onPhoto(data)
                }
            }
        }
    }

    interface OnPhotoListener {
        fun onPhoto(data: Intent)
    }

    companion object {

        private const val REQUEST_CAMERA = 0

        private const val REQUEST_CODE_CAMERA = 300

        private const val REQUEST_GALLERY = 1

        private const val REQUEST_CODE_GALLERY = 310

        fun getInstance(context: Context, activity: AppCompatActivity, listener: OnPhotoListener?): PhotoUtils {
            return PhotoUtils(context, activity, listener)
        }
    }
}
