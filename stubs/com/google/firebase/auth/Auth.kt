// Stand-in for Firebase Authentication (not served by any registry here): an in-memory account
// book, process-wide behind FirebaseAuth.getInstance(). It never calls the network. Accounts map
// an email (compared case-insensitively) to a password and a uid; uids are random UUID strings.
// Failures (unknown email, wrong password, email already in use, unknown account for a password
// reset) fail the returned Task with a FirebaseAuthException whose message says what went wrong.
// Tasks come from play-services-tasks' TaskCompletionSource, so their listeners run on the main
// looper.
package com.google.firebase.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

/**
 * Only a message is kept here. Firebase's FirebaseAuthException also carries an error code, and
 * the library fails tasks with subclasses such as FirebaseAuthUserCollisionException or
 * FirebaseAuthInvalidCredentialsException that callers may catch.
 */
class FirebaseAuthException(message: String) : Exception(message)

class AuthResult internal constructor(val user: FirebaseUser?)

/** What EmailAuthProvider.getCredential makes: an email and password to link to a user. */
class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, email: String?) {

    /** Null while the user is anonymous. */
    var email: String? = email
        private set

    val isAnonymous: Boolean
        get() = email == null

    /** Gives this user (same uid) the credential's email and password; it is then no longer anonymous. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        val error = synchronized(auth.lock) {
            when {
                !isAnonymous -> "This user is already linked to an email and password account."
                credential.email.isBlank() || credential.password.isEmpty() -> "The email address and password must not be empty."
                auth.accounts.containsKey(key(credential.email)) -> "The email address is already in use by another account."
                else -> {
                    auth.accounts[key(credential.email)] = FirebaseAuth.Account(uid, credential.email, credential.password)
                    email = credential.email
                    null
                }
            }
        }
        return if (error == null) succeeded(AuthResult(this)) else failed(FirebaseAuthException(error))
    }
}

class FirebaseAuth private constructor() {

    internal class Account(val uid: String, val email: String, val password: String)

    internal val lock = Any()
    internal val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Keeps a signed-in anonymous user; otherwise starts a new anonymous one. */
    fun signInAnonymously(): Task<AuthResult> {
        val user = synchronized(lock) {
            currentUser?.takeIf { it.isAnonymous }
                    ?: FirebaseUser(this, newUid(), null).also { currentUser = it }
        }
        return succeeded(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val (user, error) = synchronized(lock) {
            val account = accounts[key(email)]
            when {
                account == null -> null to "There is no account for the email address $email."
                account.password != password -> null to "The password is wrong for $email."
                else -> FirebaseUser(this, account.uid, account.email).also { currentUser = it } to null
            }
        }
        return if (user != null) succeeded(AuthResult(user)) else failed(FirebaseAuthException(error!!))
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val (user, error) = synchronized(lock) {
            when {
                // Any non-empty password and any email text are accepted here, while Firebase
                // rejects passwords shorter than six characters and badly formed email addresses.
                email.isBlank() || password.isEmpty() -> null to "The email address and password must not be empty."
                accounts.containsKey(key(email)) -> null to "The email address is already in use by another account."
                else -> {
                    val account = Account(newUid(), email, password)
                    accounts[key(email)] = account
                    FirebaseUser(this, account.uid, account.email).also { currentUser = it } to null
                }
            }
        }
        return if (user != null) succeeded(AuthResult(user)) else failed(FirebaseAuthException(error!!))
    }

    /** Sends nothing: it only checks that the account exists and logs. */
    fun sendPasswordResetEmail(email: String): Task<Void> {
        val known = synchronized(lock) { accounts.containsKey(key(email)) }
        if (!known) return failed(FirebaseAuthException("There is no account for the email address $email."))
        Log.d(TAG, "Password reset email for $email (stand-in: nothing is sent)")
        return succeeded(null)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private const val TAG = "FirebaseAuth"
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

private fun key(email: String) = email.trim().lowercase()

private fun newUid() = UUID.randomUUID().toString().replace("-", "")

private fun <T> succeeded(result: T?): Task<T> =
        TaskCompletionSource<T>().apply { setResult(result) }.task

private fun <T> failed(e: Exception): Task<T> =
        TaskCompletionSource<T>().apply { setException(e) }.task
