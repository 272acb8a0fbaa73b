/*
 * Lets a user request a password reset for an email they enter. Taps on the reset button and on
 * the background layout both go to onClick, which blocks the reset when offline, validates the
 * email and then calls resetPassword on the view model. Observers on loadingVisibility and
 * resetPasswordSuccess toggle the progress dialog and show the outcome, and the screen closes
 * after a success. The layout must be set before configureButtonEvents, because its views come
 * from that layout.
 */
package br.com.pelrivo.view.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import br.com.pelrivo.R
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.ValidationUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.viewModel.LoginViewModel
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : BaseActivity(), View.OnClickListener {

    lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        this.viewModel =  LoginViewModel(baseContext)

        configureButtonEvents()
        configureObservables()
    }

    override fun onResume() {
        super.onResume()

        logScreenView("ForgotPassword", "ForgotPasswordActivity")
    }

    private fun configureObservables() {
        viewModel.loadingVisibility.observe(this, {
            // A null visibility value keeps the progress dialog shown.
            setProgressDialogStatus(it ?: true)
        })

        viewModel.resetPasswordSuccess.observe(this, { success ->
            if (success) {
                // The email is read from the field when the result arrives and is inserted into
                // the message.
                val message = String.format(getString(R.string.reset_password_success), input_email.text)
                DialogUtils.showSuccessDialog(this, message, getString(R.string.forgot_password)) {
                    finish()
                }
            } else {
                val message = getString(R.string.reset_password_error)
                DialogUtils.showOkDialog(this, message, getString(R.string.forgot_password))
            }
        })
    }

    private fun configureButtonEvents() {
        val clickableList = arrayOf<View>(btn_reset, layoutForgot)

        for (i in clickableList.indices) {
            clickableList[i].setOnClickListener(this)
        }
    }

    override fun onClick(v: View) {
        // When offline, a background tap still hides the keyboard; only the reset is replaced by
        // the no-internet dialog.
        if (!NetworkUtils.isConnected(this) && v.id != R.id.layoutForgot) {
            DialogUtils.showOkDialog(this, getString(R.string.no_internet_message), "PelriVo")
        } else {
            when (v.id) {
                R.id.btn_reset -> { resetPassword() }
                R.id.layoutForgot -> { hideKeyboard(this) }
            }
        }
    }

    // Empty input gets required_field, input that ValidationUtils rejects gets invalid_email, and
    // valid input clears any earlier error so an old message does not linger.
    private fun validateForm(): Boolean {
        var result: Boolean
        val email = input_email.text.toString()

        if (TextUtils.isEmpty(email)) {
            input_email.error = getString(R.string.required_field)
            result = false
        } else if (!ValidationUtils.isEmailValid(email)) {
            input_email.error = getString(R.string.invalid_email)
            result = false
        } else {
            input_email.error = null
            result = true
        }

        return result
    }

    private fun resetPassword() {
        val email = input_email.text.toString()

        // On invalid input the field already shows its error, so no request is sent.
        if (!validateForm()) {
            return
        }

        viewModel.resetPassword(email)
    }

    private fun hideKeyboard(activity: Activity) {
        // When nothing has focus, a new View is passed to the inherited hideKeyboard(View)
        // overload.
        var view = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }

        hideKeyboard(view)
    }
}
