// Stand-in for Firebase Cloud Firestore (not served by any registry here): an in-memory document
// store, process-wide behind FirebaseFirestore.getInstance(). It never calls the network.
// Documents are keyed by their path ("collection/id"). Values are stored the way the real store
// hands them back on reads: whole numbers (Byte/Short/Int/Long) as Long, Float as Double,
// java.util.Date as Timestamp, maps as HashMap<String, Any?>, lists and arrays as ArrayList.
// Snapshots hold their own copy, and DocumentSnapshot.data hands out a fresh copy on every call.
// Writes are applied at once; the returned Task comes from play-services-tasks'
// TaskCompletionSource (its listeners run on the main looper), and snapshot listeners are called
// on the main looper through a Handler, once on registration and then after each write
// that changed the document. set() only exists with SetOptions.merge() (top-level
// fields are merged); FieldValue.arrayUnion / arrayRemove apply to top-level fields.
// Test-facing: clearPersistence() empties the store (listeners are kept and not called).
package com.google.firebase.firestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import java.util.Date

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean): Builder = apply { persistenceEnabled = enabled }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

class SetOptions private constructor(internal val isMerge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

/** A write instruction for one field, applied to the stored value when the write happens. */
sealed class FieldValue {
    internal abstract fun applyTo(current: Any?): Any?

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? {
            val list = (current as? List<*>)?.let { ArrayList<Any?>(it) } ?: ArrayList()
            for (e in elements) if (!list.contains(e)) list.add(e)
            return list
        }
    }

    private class ArrayRemove(val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? {
            val list = (current as? List<*>)?.let { ArrayList<Any?>(it) } ?: ArrayList()
            list.removeAll { it in elements }
            return list
        }
    }

    companion object {
        /** Adds each element not already present (by equality); a missing or non-list field becomes the list. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map { normalize(it) })

        /** Removes every element equal to one given; a missing or non-list field becomes an empty list. */
        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = ArrayRemove(elements.map { normalize(it) })
    }
}

class DocumentSnapshot internal constructor(val id: String, private val contents: HashMap<String, Any?>?) {
    /** Null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>?
        get() = contents?.let { deepCopy(it) as Map<String, Any> }

    override fun toString(): String = "DocumentSnapshot(id=$id, data=$contents)"
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    fun document(id: String): DocumentReference = DocumentReference(firestore, "$path/$id")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        firestore.write(path) { existing ->
            val doc = if (options.isMerge) existing ?: HashMap() else HashMap()
            for ((field, value) in data) doc[field] = applyValue(doc[field], value)
            doc
        }
        return done(null)
    }

    /** Fails with a FirebaseFirestoreException when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> {
        var found = true
        firestore.write(path) { existing ->
            if (existing == null) {
                found = false
                null
            } else {
                // The field name is used as one literal top-level key, so "a.b" makes a field
                // named a.b, while Firebase reads it as a dotted path to field b inside map a.
                existing[field] = applyValue(existing[field], value)
                existing
            }
        }
        return if (found) done(null)
        else TaskCompletionSource<Void>().apply {
            setException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
        }.task
    }

    fun get(): Task<DocumentSnapshot> = done(firestore.snapshot(path))

    fun delete(): Task<Void> {
        firestore.write(path) { null }
        return done(null)
    }

    /**
     * Calls the listener on the main looper once with the current state, then after every write
     * that changes this document, until the registration is removed. The activity is not used for scoping.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addSnapshotListener(activity: Activity, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
            firestore.addListener(path, listener)

    private fun applyValue(current: Any?, value: Any?): Any? =
            if (value is FieldValue) value.applyTo(current) else normalize(value)
}

class FirebaseFirestore private constructor() {

    private class Registration(val firestore: FirebaseFirestore, val path: String,
                               val listener: EventListener<DocumentSnapshot>) : ListenerRegistration {
        @Volatile
        var active = true

        override fun remove() {
            active = false
            synchronized(firestore.lock) { firestore.listeners.remove(this) }
        }

        fun deliver(snapshot: DocumentSnapshot) {
            mainHandler.post { if (active) listener.onEvent(snapshot, null) }
        }
    }

    private val lock = Any()
    private val documents = HashMap<String, HashMap<String, Any?>>()
    private val listeners = ArrayList<Registration>()

    /**
     * Settings can be replaced at any time and are never read in this stub, while Firebase throws
     * IllegalStateException when settings are changed after the instance has been used.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(path: String): CollectionReference = CollectionReference(this, path.trim('/'))

    /** Empties the whole store (test-facing; the real method clears the local cache). */
    fun clearPersistence(): Task<Void> {
        synchronized(lock) { documents.clear() }
        return done(null)
    }

    /**
     * Replaces the document at [path] by what [change] returns (null deletes it) and, when that
     * changed the document, notifies its listeners.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun write(path: String, change: (HashMap<String, Any?>?) -> HashMap<String, Any?>?) {
        synchronized(lock) {
            val before = documents[path]
            val updated = change(before?.let { deepCopy(it) as HashMap<String, Any?> })
            if (updated == before) return
            if (updated == null) documents.remove(path) else documents[path] = updated
            val snapshot = snapshotLocked(path)
            listeners.filter { it.path == path }.forEach { it.deliver(snapshot) }
        }
    }

    internal fun snapshot(path: String): DocumentSnapshot = synchronized(lock) { snapshotLocked(path) }

    internal fun addListener(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = Registration(this, path, listener)
        synchronized(lock) {
            listeners.add(registration)
            registration.deliver(snapshotLocked(path))
        }
        return registration
    }

    @Suppress("UNCHECKED_CAST")
    private fun snapshotLocked(path: String) =
            DocumentSnapshot(path.substringAfterLast('/'), documents[path]?.let { deepCopy(it) as HashMap<String, Any?> })

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

/** Converts a written value to the form the store reads back. */
internal fun normalize(value: Any?): Any? = when (value) {
    is Byte, is Short, is Int, is Long -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> HashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = normalize(v) } }
    is List<*> -> value.mapTo(ArrayList()) { normalize(it) }
    is Array<*> -> value.mapTo(ArrayList()) { normalize(it) }
    else -> value
}

/** Copies the maps and lists of a stored value; the leaves are immutable. */
internal fun deepCopy(value: Any?): Any? = when (value) {
    is Map<*, *> -> HashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k as String] = deepCopy(v) } }
    is List<*> -> value.mapTo(ArrayList()) { deepCopy(it) }
    else -> value
}

private fun <T> done(result: T?): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task
