/*
 * Sets up an alert whose single OK button runs SubscriptionExpiredOkClick, which rechecks remote
 * web subscription expiry for the profile passed in here.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class CheckSubscriptionIapDialogBuilder(private val activity:MainActivity, private val userProfile:UserProfile) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok, SubscriptionExpiredOkClick(activity, userProfile))
    }
}
