/*
 * Login screen that signs a user in with email and password, or with Google when the
 * GOOGLE_SIGN_IN flag in user preferences is on. onCreate wires the click listeners, the Google
 * client and the LoginViewModel observers. Button taps go through onClick, which needs a network
 * connection for every action except tapping the main layout. The view model reports loading and
 * success through LiveData: success opens HomeActivity, and failure shows a dialog. The Google
 * path runs through startActivityForResult and onActivityResult, which hand the signed-in account
 * to the view model.
 */
package br.com.pelrivo.view.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer

import br.com.pelrivo.BuildConfig
import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.utils.ValidationUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.viewModel.LoginViewModel

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val RC_SIGN_IN = 9001
        private const val TAG = "GoogleActivity"
    }

    private lateinit var googleSignInClient: GoogleSignInClient
    lateinit var viewModel: LoginViewModel
    // Set by the first back press and cleared 2000 ms later, so only a second press inside that
    // window leaves the screen.
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // ViewModel
        viewModel = LoginViewModel(baseContext)

        // Listeners e observables
        configureButtonEvents()
        configureGoogleLogin()
        configureObservables()

        // Only the staging build flavor fills the email and password fields in advance.
        if (BuildConfig.FLAVOR == "staging") {
            input_email.setText("test.user@mail.example")
            input_password.setText("PASSWORD_PLACEHOLDER")
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Login", "LoginActivity")
    }

    public override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, resources.getString(R.string.exit_toast), Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    private fun configureObservables() {
        // A null visibility value counts as true, so the progress dialog is shown.
        viewModel.loadingVisibility.observe(this, Observer { isVisible ->
            setProgressDialogStatus(isVisible ?: true)
        })

        // Any value other than true, including null, goes to handleLoginErrors with the view
        // model's taskResult.
        viewModel.loginSuccess.observe(this, Observer { success ->
            if (success == true) {
                navigateToHome()
            } else {
                handleLoginErrors(viewModel.taskResult)
            }
        })
    }

    private fun configureButtonEvents() {
        btn_login.setOnClickListener(this)
        btn_login_google.setOnClickListener(this)
        link_signup.setOnClickListener(this)
        link_forgot_password.setOnClickListener(this)
        layoutMain.setOnClickListener(this)
    }

    // googleSignInClient is assigned only when the flag is on; googleLogin uses it, and it stays
    // reachable only because the button is hidden otherwise.
    private fun configureGoogleLogin() {
        val userPreferences = UserPreferencesUtils(applicationContext)

        if (userPreferences.getBoolean(FeatureConfiguration.GOOGLE_SIGN_IN.value)) {
            btn_login_google.visibility = View.VISIBLE

            val gso: GoogleSignInOptions =
                    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.default_web_client_id))
                            .requestEmail()
                            .build()

            googleSignInClient = GoogleSignIn.getClient(this, gso)

            // If the button's first child is not a TextView, the cast fails and the button keeps
            // its layout label.
            try {
                val googleTextView = btn_login_google.getChildAt(0) as TextView
                googleTextView.text = getString(R.string.google_login)
            } catch (ex: ClassCastException) {
            }

        } else {
            btn_login_google.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        // Tapping the main layout only hides the keyboard, so it works offline; any other tap
        // while offline shows the no-internet dialog instead.
        if (NetworkUtils.isConnected(this) || v.id == R.id.layoutMain) {
            when (v.id) {
                R.id.btn_login -> login()
                R.id.btn_login_google -> googleLogin()
                R.id.link_signup -> configureSignupAction()
                R.id.link_forgot_password -> configureRequestPasswordAction()
                R.id.layoutMain -> hideKeyboard(this)
            }
        } else {
            DialogUtils.showOkDialog(this, getString(R.string.no_internet_message), "PelriVo")
        }
    }

    // Both fields are checked even when the email fails, so both error messages can show at once,
    // and a valid field has its old error cleared.
    private fun validateForm(): Boolean {
        var valid = true
        val email = input_email.text.toString()
        if (TextUtils.isEmpty(email)) {
            input_email.error = getString(R.string.required_field)
            valid = false
        } else if (!ValidationUtils.isEmailValid(email)) {
            input_email.error = getString(R.string.invalid_email)
            valid = false
        } else {
            input_email.error = null
        }

        val password = input_password.text.toString()
        if (TextUtils.isEmpty(password)) {
            input_password.error = getString(R.string.required_field)
            valid = false
        } else if (!ValidationUtils.isValidPassword(password)) {
            input_password.error = getString(R.string.invalid_password)
            valid = false
        } else {
            input_password.error = null
        }

        return valid
    }

    private fun login() {
        val email = input_email.text.toString()
        val password = input_password.text.toString()

        if (!validateForm()) {
            return
        }

        hideKeyboard(input_password)
        viewModel.login(email, password)
    }

    // The task's exception, or a generic one when it is null, is thrown and caught at once, so
    // every failure ends in the same login error dialog.
    private fun handleLoginErrors(task: Task<AuthResult>) {
        try {
            throw task.exception ?: Exception("Login error.")
        } catch (ex: Exception) {
            DialogUtils.showOkDialog(this, getString(R.string.login_error), getString(R.string.title_ops))
        }
    }

    private fun googleLogin() {
        val signInIntent: Intent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // RC_SIGN_IN ties this result to the request made in googleLogin; results for any other
        // request code are ignored here.
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException on a failed sign-in, and its status code is put in
                // the dialog text.
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    viewModel.googleLogin(account)
                }
            } catch (e: ApiException) {
                DialogUtils.showOkDialog(this, "Google Sign In failed. Please, try again (" + e.statusCode + ").", "Error")
            }
        }
    }

    private fun configureSignupAction() {
        startActivity(Intent(this, SignupActivity::class.java))
    }

    private fun configureRequestPasswordAction() {
        startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }

    private fun navigateToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        // Clearing the task means Back from the home screen does not come back to login.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    // When nothing has focus, a new unattached View is passed to the View overload of
    // hideKeyboard.
    private fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus
        hideKeyboard(view ?: View(activity))
    }
}
