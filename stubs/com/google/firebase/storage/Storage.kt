// Stand-in for Firebase Cloud Storage (not served by any registry here): serves files from a local
// folder instead of a bucket, and never calls the network.
// Setting: the Java system property `moondrops.storage.dir` names the folder; a reference's path
// (built with child()) is relative to it. getFile(destination) copies that file to destination
// on a background thread and then completes the Task (from play-services-tasks'
// TaskCompletionSource, so listeners run on the main looper). When the property is unset or the
// file is missing, the Task fails with a StorageException "Object does not exist at location.".
// Test-facing: FirebaseStorage.pendingDownloads counts getFile calls whose Task is not yet
// completed, so a test can wait for it to reach 0 and then idle the main looper.
package com.google.firebase.storage

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds only a message; Firebase's StorageException also carries an error code, such as
 * ERROR_OBJECT_NOT_FOUND for a missing object, readable through getErrorCode().
 */
class StorageException(message: String) : Exception(message)

/** Only a holder for TaskSnapshot here; getFile returns a plain Task<FileDownloadTask.TaskSnapshot>. */
class FileDownloadTask private constructor() {
    /**
     * Reports only the total byte count; Firebase's snapshot also gives the bytes transferred, the
     * error, and the task and storage reference it belongs to.
     */
    class TaskSnapshot internal constructor(val totalByteCount: Long)
}

class FirebaseStorage private constructor() {

    private var maxDownloadRetryTimeMillis: Long = 600_000L
    private val downloads = AtomicInteger()

    val reference: StorageReference
        get() = StorageReference(this, "")

    /** Kept for the app's call; there are no retries to time here. */
    fun setMaxDownloadRetryTimeMillis(maxTransferRetryMillis: Long) {
        maxDownloadRetryTimeMillis = maxTransferRetryMillis
    }

    /** Test-facing: getFile calls still copying (their Task not completed yet). */
    val pendingDownloads: Int
        get() = downloads.get()

    internal fun download(path: String, destination: File): Task<FileDownloadTask.TaskSnapshot> {
        val source = TaskCompletionSource<FileDownloadTask.TaskSnapshot>()
        downloads.incrementAndGet()
        executor.execute {
            try {
                val dir = System.getProperty(DIR_PROPERTY)
                val file = dir?.takeIf { it.isNotBlank() }?.let { File(it, path) }
                if (file == null || !file.isFile) {
                    Log.w(TAG, "getFile: no file for '$path' (${DIR_PROPERTY}=$dir)")
                    source.setException(StorageException("Object does not exist at location."))
                } else {
                    destination.absoluteFile.parentFile?.mkdirs()
                    val temp = File(destination.absoluteFile.parentFile, destination.name + ".part")
                    Files.copy(file.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    source.setResult(FileDownloadTask.TaskSnapshot(destination.length()))
                }
            } catch (e: Exception) {
                source.setException(StorageException("Could not copy '$path': ${e.message}"))
            } finally {
                downloads.decrementAndGet()
            }
        }
        return source.task
    }

    companion object {
        const val DIR_PROPERTY = "moondrops.storage.dir"
        private const val TAG = "FirebaseStorage"
        private val shared by lazy { FirebaseStorage() }
        private val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "firebase-storage-stand-in").apply { isDaemon = true }
        }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

class StorageReference internal constructor(val storage: FirebaseStorage, val path: String) {

    fun child(pathString: String): StorageReference {
        val child = pathString.trim('/')
        return StorageReference(storage, if (path.isEmpty()) child else "$path/$child")
    }

    /** Copies the file at this path under `moondrops.storage.dir` to [destination]. */
    fun getFile(destination: File): Task<FileDownloadTask.TaskSnapshot> = storage.download(path, destination)
}
