/*
 * Sets up the application at start: local storage and remote helpers are initialized, then
 * Firebase Remote Config gets in-app defaults and starts a fetch whose outcome is only logged.
 */
package com.eldaro.moondrops

import android.util.Log
import androidx.multidex.MultiDexApplication
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

open class App: MultiDexApplication() {
    private val TAG: String = this::class.java.simpleName

    override fun onCreate() {
        Log.d(TAG, "Application::onCreate")
        super.onCreate()
        MDStorage.init(this)
        MDRemote.init(this)
        initRemoteConfig()
    }

    private fun initRemoteConfig() {
        // Remote Config returns these defaults for each key until a fetched value is activated,
        // and keeps returning them when fetching fails.
        val defaultsMap = mapOf(
                MDGlobals.remoteConfigKey to MDGlobals.appVersion,
                MDGlobals.remoteConfigPromoRefKey to MDGlobals.promoRef,
                MDGlobals.remoteConfigDisableCCKey to MDGlobals.disableCryptoComExchange,
                MDGlobals.remoteConfigDisableFTXKey to MDGlobals.disableFTXExchange,
                MDGlobals.remoteConfigPromoCCKey to MDGlobals.promoDateCC,
                MDGlobals.remoteConfigPromoFTXKey to MDGlobals.promoDateFTX
        )

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaultsAsync(defaultsMap)
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // True when newly fetched values were activated, false when the active values were
                // already current.
                val updated = task.result
                Log.d(TAG, "Config params updated: $updated")
            } else {
                Log.d(TAG, "Config params failed: ")
            }
        }
    }
}
