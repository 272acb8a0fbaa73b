/*
 * Builds and shows SweetAlert dialogs in a few fixed shapes: warning or success type, a confirm
 * button labelled from a string resource, and sometimes a cancel button. Each method creates a new
 * dialog, chains the title, content and button setters, attaches listeners when callbacks are
 * given, and shows it at once. The overloads differ in whether the title is passed in or read from
 * resources, and in whether callbacks run on confirm or cancel. Nothing is returned, so callers
 * never hold the dialog.
 */
package br.com.pelrivo.utils

import android.content.Context
import br.com.pelrivo.R
import cn.pedant.SweetAlert.SweetAlertDialog

class DialogUtils {
    companion object {

        /**
         * Warning dialog with no confirm listener, so what the button does is left to the
         * library's default.
         */
        fun showOkDialog(context: Context, message: String, title: String) {
            val dialog = SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
            dialog.setTitleText(title)
                    .setContentText(message)
                    .setConfirmText(context.getString(R.string.ok_message))
                    .show()
        }

        /**
         * The title always comes from the title_success resource; only the message varies.
         */
        fun showSuccessDialog(context: Context, message: String) {
            val dialog = SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
            dialog.setTitleText(context.getString(R.string.title_success))
                    .setContentText(message)
                    .setConfirmText(context.getString(R.string.ok_message))
                    .show()
        }

        fun showSuccessDialog(context: Context, message: String, title: String) {
            val dialog = SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
            dialog.setTitleText(title)
                    .setContentText(message)
                    .setConfirmText(context.getString(R.string.ok_message))
                    .show()
        }

        fun showOkDialog(context: Context, message: String, title: String, okAction: () -> Unit) {
            val dialog = SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
            dialog.setTitleText(title)
                    .setContentText(message)
                    .setConfirmText(context.getString(R.string.ok_message))
                    .setConfirmClickListener {
                        // The callback runs before the dismiss animation starts, so if okAction
                        // throws, the dismiss call is not reached.
                        okAction()
                        it.dismissWithAnimation()
                    }
                    .show()
        }

        fun showSuccessDialog(context: Context, message: String, title: String, okAction: () -> Unit) {
            val dialog = SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
            dialog.setTitleText(title)
                    .setContentText(message)
                    .setConfirmText(context.getString(R.string.ok_message))
                    .setConfirmClickListener {
                        okAction()
                        it.dismissWithAnimation()
                    }
                    .show()
        }

        /**
         * Two-button warning: confirm runs okAction and then dismisses with animation, while
         * cancel runs cancelAction and then cancels the dialog. The button texts come from
         * ok_message and cancel_message.
         */
        fun showYesNoDialog(context: Context, message: String, title: String, okAction: () -> Unit, cancelAction: () -> Unit) {
            val dialog = SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
            dialog.setTitleText(title)
                    .setContentText(message)
                    .setCancelText(context.getString(R.string.cancel_message))
                    .setConfirmText(context.getString(R.string.ok_message))
                    .showCancelButton(true)
                    .setConfirmClickListener {
                        okAction()
                        it.dismissWithAnimation()
                    }
                    .setCancelClickListener {
                        cancelAction()
                        it.cancel()
                    }
                    .show()
        }

        /**
         * Same flow as showYesNoDialog; only the button texts differ, taken from update_ok_message
         * and update_cancel_message.
         */
        fun showUpdateDialog(context: Context, message: String, title: String, okAction: () -> Unit, cancelAction: () -> Unit) {
            val dialog = SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
            dialog.setTitleText(title)
                    .setContentText(message)
                    .setCancelText(context.getString(R.string.update_cancel_message))
                    .setConfirmText(context.getString(R.string.update_ok_message))
                    .showCancelButton(true)
                    .setConfirmClickListener {
                        okAction()
                        it.dismissWithAnimation()
                    }
                    .setCancelClickListener {
                        cancelAction()
                        it.cancel()
                    }
                    .show()
        }
    }
}
