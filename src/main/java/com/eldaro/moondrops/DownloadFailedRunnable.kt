/*
 * Runs on the UI thread to show an "Error downloading data" alert that names the listener's
 * interval and the failed task's exception, with only an OK button.
 */
package com.eldaro.moondrops

import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FileDownloadTask
import org.jetbrains.anko.alert

internal class DownloadFailedRunnable(private val listener:DownloadDataFileListener, private val download: Task<FileDownloadTask.TaskSnapshot>) : Runnable {
    override fun run() {
        listener.activity.alert("0. Unable to download from source for ${listener.interval}: ${download.exception}", "Error downloading data", downloadErrorDialogBuilder).show()
    }
}
