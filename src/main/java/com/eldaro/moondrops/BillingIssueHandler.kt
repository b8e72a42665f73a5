/*
 * Handles an invalid billing state by logging it, disabling the premium dialog's purchase button
 * and progress, and posting a Billing Issue alert. Unlike the init error handler, it has no flag,
 * so it alerts on every call.
 */
package com.eldaro.moondrops

import android.util.Log

internal class BillingIssueHandler(private val activity:MainActivity) : (String) -> Unit {
    override fun invoke(msg: String) {
        Log.d(activity.TAG, "BillingManager onInvalidError error $msg")
        activity.premiumDialogRef?.togglePurchaseButton(false)
        activity.premiumDialogRef?.toggleProgress(false)
        activity.runOnUiThread(BillingIssueAlert(activity, msg))
    }
}
