/*
 * Drives account creation: it collects an email, a password and their confirmations, validates
 * them locally, and asks LoginViewModel to create the user. Results come back through two observed
 * values, one driving the progress dialog and one choosing a success or error dialog. onCreate
 * must build the view model before configureObservables subscribes to it. Taps go through one
 * onClick, which blocks network actions while offline.
 */
package br.com.pelrivo.view.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import br.com.pelrivo.R
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.ValidationUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.viewModel.LoginViewModel

class SignupActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate; reading it before that throws UninitializedPropertyAccessException, so
     * any new lifecycle code touching it must run after onCreate's assignment.
     */
    lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup)

        viewModel = LoginViewModel(this.baseContext)

        configureButtonEvents()

        configureObservables()
    }

    override fun onResume() {
        super.onResume()

        this.logScreenView("Signup", "SignupActivity")
    }

    private fun configureObservables() {
        // A null value is treated as true, so the progress dialog shows rather than hides when the
        // loading state is unknown.
        viewModel.loadingVisibility.observe(this) { value ->
            setProgressDialogStatus(value ?: true)
        }

        // Both false and null take the error branch; only an explicit true counts as success.
        viewModel.createUserSuccess.observe(this) { success ->
            if (success == true) {
                DialogUtils.showSuccessDialog(this,
                    this.getString(R.string.account_created),
                    this.getString(R.string.account_create)
                ) {
                    // Passed as the dialog's callback, so the screen closes only after the success
                    // dialog's callback runs, not as soon as the result arrives.
                    this.finish()
                }
            } else {
                DialogUtils.showOkDialog(this,
                    this.getString(R.string.signup_error),
                    this.getString(R.string.account_create))
            }
        }
    }


/*************************************** BUTTON ACTIONS ***************************************************************/

    private fun configureButtonEvents() {
        this.findViewById<TextView>(R.id.btn_signup).setOnClickListener(this)
        this.findViewById<TextView>(R.id.link_login).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.layoutSignup).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The background-layout tap is exempt from the connectivity check, so the keyboard can
        // still be dismissed offline; sign-up and the back link show the no-internet dialog
        // instead.
        if (!NetworkUtils.isConnected(this) && v.id != R.id.layoutSignup) {
            DialogUtils.showOkDialog(this,
                this.getString(R.string.no_internet_message),
                "PelriVo")

            return
        }

        when (v.id) {
            R.id.btn_signup -> this.signUp()
            R.id.link_login -> this.configureLoginAction()

            R.id.layoutSignup -> hideKeyboard(this)
        }
    }

    /**
     * Every field is checked without stopping at the first failure, so all errors appear together.
     * Passing fields have their error cleared, which removes stale messages from an earlier
     * attempt.
     */
    private fun validateForm(): Boolean {
        var valid = true

        val email = this.findViewById<EditText>(R.id.input_email).text.toString()
        if (TextUtils.isEmpty(email)) {
            this.findViewById<EditText>(R.id.input_email).error = this.getString(R.string.required_field)
            valid = false
        } else if (!ValidationUtils.isEmailValid(email)) {
            this.findViewById<EditText>(R.id.input_email).error = this.getString(R.string.invalid_email)
            valid = false
        } else {
            this.findViewById<EditText>(R.id.input_email).error = null
        }

        val emailConfirmation = this.findViewById<EditText>(R.id.input_email_confirmation).text.toString()
        if (TextUtils.isEmpty(emailConfirmation)) {
            this.findViewById<EditText>(R.id.input_email_confirmation).error = this.getString(R.string.required_field)
            valid = false
        } else if (email != emailConfirmation) {
            this.findViewById<EditText>(R.id.input_email_confirmation).error = this.getString(R.string.field_not_match)
            valid = false
        } else {
            this.findViewById<EditText>(R.id.input_email_confirmation).error = null
        }

        val password = this.findViewById<EditText>(R.id.input_password).text.toString()
        if (TextUtils.isEmpty(password)) {
            this.findViewById<EditText>(R.id.input_password).error = this.getString(R.string.required_field)
            valid = false
        } else if (!ValidationUtils.isValidPassword(password)) {
            this.findViewById<EditText>(R.id.input_password).error = this.getString(R.string.invalid_password)
            valid = false
        } else {
            this.findViewById<EditText>(R.id.input_password).error = null
        }

        val passwordConfirmation = this.findViewById<EditText>(R.id.input_password_confirmation).text.toString()
        if (TextUtils.isEmpty(passwordConfirmation)) {
            this.findViewById<EditText>(R.id.input_password_confirmation).error = this.getString(R.string.required_field)
            valid = false
        } else if (password != passwordConfirmation) {
            this.findViewById<EditText>(R.id.input_password_confirmation).error = this.getString(R.string.field_not_match)
            valid = false
        } else {
            this.findViewById<EditText>(R.id.input_password_confirmation).error = null
        }

        return valid
    }

    private fun signUp() {
        val email = this.findViewById<EditText>(R.id.input_email).text.toString()
        val password = this.findViewById<EditText>(R.id.input_password).text.toString()

        // The fields are read before validation, but nothing is sent unless validateForm returns
        // true.
        if (!this.validateForm()) return

        viewModel.createUser(email, password)
    }


    private  fun  configureLoginAction() {
        // Returns through the normal back-press handling instead of starting a new activity,
        // leaving this screen's history entry to be removed.
        this.onBackPressed()
    }

    private fun hideKeyboard(activity: Activity) {
        // Use the currently focused view.
        var view = activity.currentFocus
        // If no view currently has focus, create a new one.
        if (view == null) {
            view = View(activity)
        }
        // Calls the View overload of hideKeyboard, not this Activity overload. The fallback View
        // guarantees it never receives null.
        hideKeyboard(view)
    }
}
