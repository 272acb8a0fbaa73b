// Stands in for Firebase Authentication (com.google.firebase:firebase-auth): an in-memory sign-in service.
// Accounts live in memory; more can be listed in the file named by the system property
// "pelrivo.auth.accounts" (one "email:password" a line), read on the first getInstance().
// Google sign-in: the id token given to GoogleAuthProvider.getCredential IS the account's e-mail;
// signInWithCredential signs that account in, creating it (without a password) if needed. A null or
// empty token fails. Tasks complete on the main looper, so listeners run on the main thread.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import java.io.File
import java.util.UUID

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseUser(val uid: String, val email: String?)

class AuthResult(val user: FirebaseUser?)

open class AuthCredential(val provider: String, internal val token: String?)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String?)
    private val accounts = HashMap<String, Account>()
    private val main = Handler(Looper.getMainLooper())
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signOut() { currentUser = null }

    /** Not in Firebase: forgets every account and the signed-in user, for tests. */
    fun resetForTest() = synchronized(accounts) { accounts.clear(); currentUser = null }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = run {
        val key = checkEmail(email)
        if (password.length < 6) fail("ERROR_WEAK_PASSWORD", "The password must be at least 6 characters long.")
        if (key in accounts) fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        signIn(add(email, password))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = run {
        val acc = accounts[checkEmail(email)] ?: fail("ERROR_USER_NOT_FOUND", "There is no user with this email address.")
        if (acc.password == null || acc.password != password) fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
        signIn(acc)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = run {
        val email = credential.token?.trim()
        if (email.isNullOrEmpty()) fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is empty.")
        signIn(accounts[checkEmail(email)] ?: add(email, null))
    }

    fun sendPasswordResetEmail(email: String): Task<Void?> = run {
        if (checkEmail(email) !in accounts) fail("ERROR_USER_NOT_FOUND", "There is no user with this email address.")
        null
    }

    private fun fail(code: String, msg: String): Nothing = throw FirebaseAuthException(code, msg)

    private fun checkEmail(email: String): String {
        val e = email.trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        return e.lowercase()
    }

    private fun add(email: String, password: String?) =
        Account(FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email.trim()), password)
            .also { accounts[email.trim().lowercase()] = it }

    private fun signIn(acc: Account): AuthResult { currentUser = acc.user; return AuthResult(acc.user) }

    /** Runs [block] on the main looper and completes the task with its result or its exception. */
    private fun <T> run(block: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        main.post {
            try { source.setResult(synchronized(accounts) { block() }) } catch (e: Exception) { source.setException(e) }
        }
        return source.task
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic @Synchronized fun getInstance(): FirebaseAuth = instance ?: FirebaseAuth().also { auth ->
            instance = auth
            System.getProperty("pelrivo.auth.accounts")?.let(::File)?.takeIf { it.isFile }?.forEachLine { raw ->
                val line = raw.trim()
                val i = line.indexOf(':')
                if (i > 0) auth.add(line.substring(0, i), line.substring(i + 1))
            }
        }
    }
}
