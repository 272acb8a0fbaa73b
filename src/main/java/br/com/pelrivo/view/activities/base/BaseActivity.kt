/*
 * Gives every screen a shared base: on creation it builds a full-screen maintenance dialog and a
 * progress dialog, locks portrait orientation and gets Firebase Analytics. Subclasses must call
 * super.onCreate first, because the dialog and analytics fields are lateinit. Screens route
 * content and menus through the verify helpers, which swap in a no-connection or maintenance
 * layout when the device is offline or the stored maintenance flag is set. The rest are helpers
 * for logout, keyboard, up navigation, analytics events, the no-results message and opening URLs.
 */
package br.com.pelrivo.view.activities.base

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

abstract class BaseActivity : AppCompatActivity() {

    private var progressSweetAlertDialog: SweetAlertDialog? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var maintenanceDialog: Dialog

    // region lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configureMaintenanceDialog()

        progressSweetAlertDialog = SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        firebaseAnalytics = Firebase.analytics
    }
    // endregion

    // region dialogs
    fun setProgressDialogStatus(visible: Boolean) {
        if (visible) showProgressDialog() else hideProgressDialog()
    }

    fun setMaintenanceDialogStatus(visible: Boolean) {
        if (visible) maintenanceDialog.show() else {
            if (maintenanceDialog.isShowing) {
                maintenanceDialog.dismiss()
            }
        }
    }

    fun logout() {
        val sharedPrefs = UserPreferencesUtils(applicationContext)
        // The user id must be read before it is cleared, because the other keys carry it as a
        // suffix: for id 42 the cleared keys are userGoogleLogin_42 and userEmail_42.
        val userId: String = sharedPrefs.getString(UserConfiguration.USER_ID.value)
        sharedPrefs.savePreference(UserConfiguration.USER_ID.value, "")
        sharedPrefs.savePreference("userGoogleLogin_$userId", "")
        sharedPrefs.savePreference("userEmail_$userId", "")
    }

    private fun showProgressDialog() {
        // The same dialog instance is reconfigured on each show and is not cancelable, so only
        // setProgressDialogStatus(false) or onStop closes it.
        progressSweetAlertDialog?.let {
            it.progressHelper.barColor = Color.parseColor("#A5DC86")
            it.titleText = getString(R.string.loading)
            it.setCancelable(false)
            it.show()
        }
    }

    private fun hideProgressDialog() {
        progressSweetAlertDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onStop() {
        super.onStop()

        // Dismissing here keeps a progress dialog from staying up over a screen that is no longer
        // visible.
        hideProgressDialog()
    }

    /**
     * Offline shows the no-connection layout, online with the maintenance flag shows the
     * maintenance layout, and only online without the flag runs loadView.
     */
    fun verifyInternetAndLoadView(loadView: () -> Unit) {
        if (NetworkUtils.isConnected(this)) {
            if (UserPreferencesUtils(applicationContext).getBoolean(FeatureConfiguration.MAINTENANCE.value)) {
                setContentView(R.layout.dialog_maintenance)
            } else {
                loadView()
            }
        } else {
            setContentView(R.layout.include_no_connection)
        }
    }

    /**
     * No connectivity check here; with the maintenance flag set the whole content view is
     * replaced, not just the menu, and loadMenu is skipped.
     */
    fun verifyMaintenanceAndLoadMenu(loadMenu: () -> Unit) {
        if (UserPreferencesUtils(applicationContext).getBoolean(FeatureConfiguration.MAINTENANCE.value)) {
            setContentView(R.layout.dialog_maintenance)
        } else {
            loadMenu()
        }
    }
    // endregion

    // region back to home buttons
    fun setupCloseButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.baseline_close_white_24)
    }

    fun setupBackButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigation_back)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The screen is closed with finish rather than through up navigation.
        finish()
        return false
    }
    // endregion

    // region Analytics
    fun logScreenView(name: String, activity: String) {
        val params = ParametersBuilder()
        params.param("screen_name", name)
        params.param("screen_class", activity)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params.bundle)
    }

    fun logCustomEvent(name: String) {
        logCustomEvent(name, null)
    }

    fun logCustomEvent(name: String, parameters: Map<String, String>?) {
        // A null map logs the event with an empty parameter bundle.
        val bundle = ParametersBuilder()
        if (parameters != null) {
            for ((key, value) in parameters) {
                bundle.param(key, value)
            }
        }

        firebaseAnalytics.logEvent(name, bundle.bundle)
    }
    // endregion

    fun showNoResultsDialog() {
        var message = getString(R.string.message_no_results_for_search)
        // Any stored search language other than en appends the hint to search in English.
        if (UserPreferencesUtils(applicationContext).getString(UserConfiguration.CURRENT_SEARCH_LANGUAGE.value) != "en") {
            message += " \n\n ${getString(R.string.search_in_english)}"
        }
        DialogUtils.showOkDialog(this, message, getString(R.string.title_ops))
    }

    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)

        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // raises when no app can open the URL; the failure is shown to the user and recorded in
        // Crashlytics instead.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("BaseActivity: Unable to start activity"))
        }
    }

    fun redirectToPatreon() {
        // Goes through openUrl, so it shares the same fallback when no app can handle the link.
        openUrl("https://www.patreon.com/sampleproject")
    }

    private fun configureMaintenanceDialog() {
        // Built once per activity with a full-screen theme; setMaintenanceDialogStatus shows or
        // dismisses this same instance.
        maintenanceDialog = Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
        maintenanceDialog.setContentView(R.layout.dialog_maintenance)
    }
}
