/*
 * Drives email and Google sign-in, sign-up and password reset through FirebaseAuth, posting each
 * outcome to a LiveData flag and toggling loadingVisibility around every call. After a successful
 * sign-in it checks the account by email, resolves a user ID, stores per-user preferences keyed by
 * that ID, tags Crashlytics and Analytics, and refreshes Patreon data. loginSuccess becomes true
 * only after that chain finishes. checkPatreonAccount reads the email back from preferences, so it
 * relies on persistLoginData having saved USER_ID and the matching userEmail entry first.
 * loadExchange separately caches a dollar quotation.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.firebase.Account
import br.com.pelrivo.data.firebase.Patreon
import br.com.pelrivo.data.rest.AwesomeAPI
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.messaging.FirebaseMessaging

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale

class LoginViewModel(context: Context) : BaseViewModel(context) {

    val createUserSuccess = MutableLiveData<Boolean>()
    val loginSuccess = MutableLiveData<Boolean>()
    val resetPasswordSuccess = MutableLiveData<Boolean>()
    val loadingVisibility: MutableLiveData<Boolean> = MutableLiveData()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val accountData: Account = Account()
    /**
     * Holds the failed task from the latest failed login, googleLogin or createUser, so callers
     * can inspect the error; reading it before any failure throws
     * UninitializedPropertyAccessException.
     */
    lateinit var taskResult: Task<AuthResult>
    private val patreonData: Patreon = Patreon()
    private val awesomeAPI: AwesomeAPI = AwesomeAPI()

    fun login(email: String, password: String) {
        loadingVisibility.postValue(true)
        // Loading is hidden as soon as authentication completes, while account verification and
        // persistence may still be running.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            loadingVisibility.postValue(false)
            if (task.isSuccessful) {
                // Success is posted only once the login data has been persisted.
                accountData.verifyNewByEmail(email) {
                    persistLoginData(email, false) { loginSuccess.postValue(true) }
                }
            } else {
                loginSuccess.postValue(false)
                // Assigned after posting false; postValue delivers on a later main-thread pass, so
                // an observer reacting to false sees this task.
                taskResult = task
            }
        }
    }

    fun googleLogin(acct: GoogleSignInAccount) {
        loadingVisibility.postValue(true)
        // Only the Google ID token is used; the access token is passed as null.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth.signInWithCredential(credential).addOnCompleteListener { task ->
            loadingVisibility.postValue(false)
            if (task.isSuccessful) {
                // Falls back to an empty email when the signed-in user has none, and that empty
                // value is still verified and persisted.
                val email = auth.currentUser?.email ?: ""
                accountData.verifyNewByEmail(email) {
                    persistLoginData(email, true) { loginSuccess.postValue(true) }
                }
            } else {
                // A failed Google sign-in clears the stored USER_ID to an empty string, whereas a
                // failed email login leaves preferences untouched.
                persistLoginData(null, true)
                loginSuccess.postValue(false)
                taskResult = task
            }
        }
    }

    fun createUser(email: String, password: String) {
        loadingVisibility.postValue(true)
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            loadingVisibility.postValue(false)
            if (task.isSuccessful) {
                createUserSuccess.postValue(true)
            } else {
                createUserSuccess.postValue(false)
                taskResult = task
            }
        }
    }

    fun resetPassword(email: String) {
        loadingVisibility.postValue(true)
        // Unlike the other auth calls, a failure here does not set taskResult, so the cause is not
        // exposed.
        auth.sendPasswordResetEmail(email).addOnCompleteListener { task ->
            loadingVisibility.postValue(false)
            if (task.isSuccessful) {
                resetPasswordSuccess.postValue(true)
            } else {
                resetPasswordSuccess.postValue(false)
            }
        }
    }

    /**
     * The saved callback runs only when email is non-null and getUserID answers; with a null email
     * only USER_ID is cleared.
     */
    private fun persistLoginData(email: String?, isProvider: Boolean, saved: () -> Unit = {}) {
        val sharedPreferences = UserPreferencesUtils(context)
        if(email != null) {
            // Developer accounts also receive the developers notification topic
            when (email.lowercase(Locale.getDefault())) {
                "developer.two@mail.example" -> FirebaseMessaging.getInstance().subscribeToTopic("developers")
                "developer.four@mail.example" ->         FirebaseMessaging.getInstance().subscribeToTopic("developers")
                "developer.five@mail.example" ->     FirebaseMessaging.getInstance().subscribeToTopic("developers")
                "developer.three@mail.example" ->          FirebaseMessaging.getInstance().subscribeToTopic("developers")
                "developer.one@mail.example" -> FirebaseMessaging.getInstance().subscribeToTopic("developers")
            }

            accountData.getUserID(email) { userID ->
                sharedPreferences.savePreference(UserConfiguration.USER_ID.value, userID)
                // Keys are suffixed with the user ID, e.g. ID "abc" yields "userGoogleLogin_abc"
                // (true for Google) and "userEmail_abc".
                sharedPreferences.savePreference("userGoogleLogin_$userID", isProvider)
                sharedPreferences.savePreference("userEmail_$userID", email)
                FirebaseCrashlytics.getInstance().setUserId(userID)
                FirebaseCrashlytics.getInstance().setCustomKey(UserConfiguration.USER_ID.value, userID)
                FirebaseAnalytics.getInstance(context).setUserId(userID)
                // Called after the email is saved, because checkPatreonAccount looks it up through
                // the stored user ID.
                checkPatreonAccount()
                saved()
            }
        } else sharedPreferences.savePreference(UserConfiguration.USER_ID.value, "")
    }

    fun loadExchange() {
        // Only usd.low is stored, and the empty error callback leaves any earlier quotation in
        // place.
        awesomeAPI.getExchange({ exchanges ->
            val sharedPreferences = UserPreferencesUtils(context)
            sharedPreferences.savePreference("dollarQuotation",     exchanges.usd.low)
        }, { })
    }

    fun checkPatreonAccount() {
        val prefsUtils = UserPreferencesUtils(context)
        // Two-step lookup: first the stored user ID, then the email saved under "userEmail_" plus
        // that ID.
        val email = prefsUtils.getString("userEmail_${prefsUtils.getString(UserConfiguration.USER_ID.value)}")

        patreonData.list({ list ->
            val patreon = list.firstOrNull { it.email.equals(email, ignoreCase = true) }

            if (patreon != null) {
                prefsUtils.savePreference(UserConfiguration.PATREON_NAME.value, patreon.name)
                prefsUtils.savePreference(UserConfiguration.PATREON_TIER.value, patreon.tier)
            } else {
                // With no match, name and tier are reset to empty strings; if the list call fails,
                // the empty error callback keeps the previous values.
                prefsUtils.savePreference(UserConfiguration.PATREON_NAME.value, "")
                prefsUtils.savePreference(UserConfiguration.PATREON_TIER.value, "")
            }
        }, { })
    }
}
