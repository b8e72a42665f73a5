/*
 * Base for the app's activities: each subclass passes its layout to the constructor, and onCreate
 * inflates it. It also provides Firebase Analytics logging, a busy state that blocks touches on
 * the whole window, an error dialog, and a logout that hands control to LoginActivity.
 */
package com.eldaro.moondrops

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.jetbrains.anko.alert

@SuppressLint("Registered")
abstract class BaseActivity(private val layoutRes: Int) : AppCompatActivity() {
    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses must call super first so the layout exists before they look up views.
        setContentView(layoutRes)
    }

    protected fun logEvent(eventName: String, vararg params: Pair<String, String>) {
        val bundle = Bundle()
        params.forEach { param ->
            bundle.putString(param.first, param.second)
        }
        FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle)
    }

    fun logUserProperty(propName: String, propValue: String) {
        FirebaseAnalytics.getInstance(this).setUserProperty(propName, propValue)
    }

    protected fun setUserId(userId: String) {
        FirebaseAnalytics.getInstance(this).setUserId(userId)
    }

    /**
     * Busy disables the given view and makes the whole window ignore touches; clearing busy
     * restores both.
     */
    protected fun setBusy(view: View, value: Boolean) {
        view.isEnabled = !value
        if (value) {
            window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    /**
     * Reads only the given view's enabled flag, so it matches setBusy only when nothing else
     * enables or disables that view.
     */
    protected fun getBusy(view: View) = !view.isEnabled

    /**
     * A Throwable shows its localized message, or its toString when that is null. Anything else
     * shows its toString.
     */
    protected fun error(error: Any, title: String) =
        alert(if (error is Throwable) error.localizedMessage ?: error.toString() else error.toString(), title) {
            positiveButton(android.R.string.ok) {}
        }.show()

    @CallSuper
    open fun logout(logoutFlag: Boolean = true, signupFlag: Boolean = false) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("logout", logoutFlag)
        intent.putExtra("signup", signupFlag)
        // Passes both flags as boolean extras, then finishes this activity so it leaves the back
        // stack.
        startActivity(intent)
        finish()
    }
}
