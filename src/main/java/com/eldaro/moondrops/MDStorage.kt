/*
 * Wraps two SharedPreferences stores in a singleton. A plain private file holds ordinary values
 * and the JSON user profile, while an EncryptedSharedPreferences file holds values passed through
 * the Secure methods. init must run before any other accessor, because both stores are lateinit
 * and reading one earlier throws UninitializedPropertyAccessException. Every write uses apply, so
 * it updates memory at once and reaches disk asynchronously.
 */
package com.eldaro.moondrops

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.google.gson.Gson

/**
 * Shared Preferences storage wrapper
 */
object MDStorage {

    private const val NAME = "moondrops"
    private const val MODE = Context.MODE_PRIVATE
    private lateinit var preferences: SharedPreferences
    private lateinit var securePreferences: SharedPreferences

    private const val TAG = "MDStorage";
    /**
     * Gson is built on first use and then shared by getJson and retrieveUserProfile.
     */
    val gson: Gson by lazy {
        Gson()
    }

    fun getJson(obj: Any): String? {
        return gson.toJson(obj)
    }

    fun init(context: Context) {

        Log.d(TAG, "MDStorage init");

        preferences = context.getSharedPreferences(NAME, MODE)

        // getOrCreate returns the alias of an AES-256 GCM key in the Android Keystore and creates
        // the key on first run. Later launches reuse the same alias, so values encrypted earlier
        // can still be read.
        val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
        val masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)

        // Key names are encrypted with AES256_SIV, which is deterministic, so a given key always
        // maps to the same stored name and lookups still work. Values are encrypted with
        // AES256_GCM.
        securePreferences = EncryptedSharedPreferences.create(
                "MDStorageSec",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        val keyRemoteWebSessionExpire = "checkRemoteWebSubscriptionExpire"
        // This value is read here only so its presence can be logged; nothing in init acts on it.
        val lastWebSubscriptionRemoteExpireCheckDate = retrieveSecureValue(keyRemoteWebSessionExpire);

        if(lastWebSubscriptionRemoteExpireCheckDate.isNullOrEmpty() == false)
        {
            Log.d(TAG, "MDStorage foudn secure value " + lastWebSubscriptionRemoteExpireCheckDate);
        }
        else
        {
            Log.d(TAG, "MDStorage NO secure value found for key ");
        }

        //test secure value
        if(lastWebSubscriptionRemoteExpireCheckDate != null) {
            Log.d(TAG, "MDStorage found2 it " + lastWebSubscriptionRemoteExpireCheckDate);

        }

    }

    fun saveIntValue(data: Int, key: String) {
        preferences.edit().putInt(key, data).apply()
    }

    /**
     * Returns -1 when the key is absent. The overload below lets the caller choose a different
     * fallback.
     */
    fun retrieveIntValue(key: String): Int {
        return preferences.getInt(key, -1)
    }

    fun retrieveIntValue(key: String, defaultVal: Int): Int {
        return preferences.getInt(key, defaultVal)
    }

    fun saveLongValue(data: Long, key: String) {
        preferences.edit().putLong(key, data).apply()
    }

    fun saveSecureLongValue(data: Long, key: String) {
        securePreferences.edit().putLong(key, data).apply()
    }

    /**
     * A missing key yields -1 here, and the Secure variant below uses the same fallback on the
     * encrypted store.
     */
    fun retrieveLongValue(key: String): Long {
        return preferences.getLong(key, -1)
    }

    fun retrieveSecureLongValue(key: String): Long {
        return securePreferences.getLong(key, -1)
    }

    fun saveSecureValue(data: String, key: String) {
        securePreferences.edit().putString(key, data).apply()
    }

    fun retrieveSecureValue(key: String): String? {
        return securePreferences.getString(key, null)
    }

    fun saveUserProfile(userProfile: UserProfile) {
        preferences.edit().putString("user_profile", getJson(userProfile)).apply()
    }

    fun retrieveUserProfile(): UserProfile? {
        // apply runs the block with the stored string as this, and the return inside it exits
        // retrieveUserProfile. null is reached only when no profile string is stored. Malformed
        // JSON makes Gson throw instead.
        preferences.getString("user_profile", null)?.apply {
            return gson.fromJson(this, UserProfile::class.java)
        }
        return null
    }

    /**
     * Strings saved here go to the plain file only. An entry written by saveSecureValue is never
     * visible to retrieveValue, even under the same key.
     */
    fun saveValue(data: String, key: String) {
        preferences.edit().putString(key, data).apply()
    }

    fun retrieveValue(key: String): String? {
        return preferences.getString(key, null)
    }

}
