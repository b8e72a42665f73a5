/*
 * Configures an Anko alert builder as a logout confirmation: cancel does nothing, while OK clears
 * the activity's alerts, clears indicator filters only when the model holds indicators, and then
 * passes both stored flags to finishLogout.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Confirmation of logout dialog.
 */
internal class LogoutDialogInit(private val activity: MainActivity, private val logoutFlag: Boolean, private val signupFlag: Boolean): (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        with(builder) {
            negativeButton(android.R.string.cancel) {}
            positiveButton(android.R.string.ok) {
                //remove alerts and filters before logging out
                activity.removeAllAlerts()
                if (activity.model.indicators.isNotEmpty()) {
                    activity.removeIndicatorFilters()
                }
                activity.finishLogout(logoutFlag, signupFlag=signupFlag)
            }
        }
    }
}
