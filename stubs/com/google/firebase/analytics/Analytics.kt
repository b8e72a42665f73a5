// Stand-in for Google Analytics for Firebase (not served by any registry here): it only logs each
// call with android.util.Log and keeps the last value of each user property; nothing is sent.
// Test-facing: userProperties (name -> last value set).
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    private val properties = HashMap<String, String?>()

    /** Test-facing: a copy of the last value set for each user property. */
    val userProperties: Map<String, String?>
        get() = synchronized(properties) { HashMap(properties) }

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "logEvent $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        synchronized(properties) { properties[name] = value }
        Log.d(TAG, "setUserProperty $name=$value")
    }

    fun setUserId(id: String?) {
        Log.d(TAG, "setUserId $id")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}
