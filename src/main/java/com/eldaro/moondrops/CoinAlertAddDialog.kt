/*
 * Sets up an Anko alert builder with cancel and OK buttons for adding a coin alert. OK passes the
 * stored topic to the activity's sync-add method.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class CoinAlertAddDialog(private val activity: MainActivity, private val coinAlertObj: CoinAlertTopic): (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(dialog: AlertBuilder<DialogInterface>) {
        dialog.negativeButton(android.R.string.cancel, coinAlertAddCancelClick)
        dialog.positiveButton(android.R.string.ok) {
            // Registration is asked for only while the activity has not yet loaded its custom
            // alerts.
            val shouldRegister = !activity.hasLoadedCustomAlerts
            activity.addCustomCoinAlertWithSync(coinAlertObj, shouldRegister)
        }
    }
}
