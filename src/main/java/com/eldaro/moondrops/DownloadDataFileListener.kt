/*
 * Handles the end of a storage download of one exchange and interval data file. It clears the
 * activity's downloading flag and drops results for an exchange the user has since left. On
 * success it saves the close date and may render the file; on failure it posts an alert to the UI
 * thread.
 */
package com.eldaro.moondrops

import android.util.Log
import android.widget.RadioButton
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FileDownloadTask
import java.io.File

internal class DownloadDataFileListener(val activity:MainActivity, private val exchange:String, val interval:String, private val file:File) : OnCompleteListener<FileDownloadTask.TaskSnapshot> {
    override fun onComplete(download:Task<FileDownloadTask.TaskSnapshot>) {
        activity.isDownloading = false
        Log.d(activity.TAG, "Downloaded: ${download.isSuccessful}. Current exchange: ${activity.model.exchange}, downloaded ex key: ${exchange}")
        // This check runs before the success check, so even a good file for the old exchange is
        // neither dated nor shown.
        if (exchange != activity.model.exchange) {
            Log.d(activity.TAG, "Detected exchange change during download. Downloaded ${exchange}, expecting ${activity.model.exchange} - ignoring data save!")
            return
        }
        if (download.isSuccessful) {
            MDStorage.saveValue(activity.latestCloseDates[interval] ?: "", "date_close_${interval}")
            activity.dataReady = true
            // If either check fails, the data is only marked ready, and a file for an interval
            // that is not selected is not rendered here.
            if (activity.webViewReady && activity.model.timeInterval == interval) {
                activity.populateWebView(file)
                activity.findViewById<RadioButton>(R.id.radio_btc)?.isActivated = true
                activity.findViewById<RadioButton>(R.id.radio_usd).isActivated = true
            }
        } else {
            Log.d(activity.TAG, "Download not succeessful file ${download.isSuccessful}, e: ${download.exception}")
            activity.runOnUiThread(DownloadFailedRunnable(this, download))
        }
    }
}
