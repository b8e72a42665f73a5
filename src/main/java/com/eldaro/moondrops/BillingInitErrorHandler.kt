/*
 * Reacts to a billing init error by logging it and disabling the premium dialog's purchase button
 * and progress. It alerts only while an init response is awaited.
 */
package com.eldaro.moondrops

import android.util.Log

internal class BillingInitErrorHandler(private val activity:MainActivity) : (String) -> Unit {
    override fun invoke(msg: String) {
        Log.d(activity.TAG, "BillingManager onInitError error $msg")
        activity.premiumDialogRef?.togglePurchaseButton(false)
        activity.premiumDialogRef?.toggleProgress(false)
        // The flag is cleared before the alert is posted, so later errors show no alert until the
        // flag is set again.
        if (activity.billingWaitingInitResponse) {
            activity.billingWaitingInitResponse = false
            activity.runOnUiThread(BillingInitErrorAlert(activity, msg))
        }
    }
}
