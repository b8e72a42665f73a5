/*
 * Sets up an Anko alert builder with cancel and OK buttons for removing a coin alert. OK passes
 * the topic and its name to the activity's remove method.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class CoinAlertRemoveDialog(private val activity: MainActivity, private val coinAlertObj: CoinAlertTopic): (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(dialog: AlertBuilder<DialogInterface>) {
        dialog.negativeButton(android.R.string.cancel, coinAlertRemoveCancelClick)
        dialog.positiveButton(android.R.string.ok) {
            // Unregistering is asked for only while custom alerts have not yet been loaded.
            val shouldUnregister = !activity.hasLoadedCustomAlerts
            activity.removeCustomCoinAlert(coinAlertObj, coinAlertObj.name, shouldUnregister)
        }
    }
}
