// Stand-in for Firebase Remote Config (not served by any registry here): defaults plus values
// "fetched" from a local JSON file instead of the server; it never calls the network.
// Setting: the Java system property `moondrops.remoteconfig.file` names a JSON object file of
// key -> value. fetchAndActivate() reads it synchronously: when the property is unset or the file
// is missing (or not a JSON object) the Task fails, as a fetch without network does; otherwise the
// file's values become active (they win over defaults) and the Task succeeds with true when the
// active values changed, else false. getString gives the active value, else the default, else "";
// getLong parses that string, giving 0 for "" or anything that is not a whole number.
// Tasks come from play-services-tasks' TaskCompletionSource, so listeners run on the main looper.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        synchronized(this) {
            this.defaults.clear()
            defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        }
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        // The file is read again on every call, while Firebase fetches at most once per minimum
        // fetch interval and otherwise activates values it already holds.
        val path = System.getProperty(FILE_PROPERTY)
        val file = path?.takeIf { it.isNotBlank() }?.let { File(it) }
        if (file == null || !file.isFile) {
            source.setException(FirebaseRemoteConfigException("Fetch failed: no config file ($FILE_PROPERTY=$path)"))
            return source.task
        }
        val fetched = HashMap<String, String>()
        try {
            val json = JSONObject(file.readText())
            for (key in json.keys()) {
                val value = json.get(key)
                if (value != JSONObject.NULL) fetched[key] = value.toString()
            }
        } catch (e: Exception) {
            source.setException(FirebaseRemoteConfigException("Fetch failed: cannot read $file", e))
            return source.task
        }
        val changed = synchronized(this) {
            val differs = fetched != active
            active.clear()
            active.putAll(fetched)
            differs
        }
        source.setResult(changed)
        return source.task
    }

    fun getString(key: String): String = synchronized(this) { active[key] ?: defaults[key] ?: "" }

    /**
     * An active value that is not a whole number gives 0 here even when the default is one, while
     * Firebase then falls back to the default.
     */
    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    companion object {
        const val FILE_PROPERTY = "moondrops.remoteconfig.file"
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
