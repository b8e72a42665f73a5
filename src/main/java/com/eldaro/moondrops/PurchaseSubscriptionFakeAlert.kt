/*
 * Sets up an Anko alert with two buttons: Cancel runs PurchaseSubscriptionFakeCancel, and OK runs
 * a PurchaseSubscriptionFakeToggle built from this alert, whose activity field it can reach.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class PurchaseSubscriptionFakeAlert(val activity: MainActivity): (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.apply {
            negativeButton(android.R.string.cancel, PurchaseSubscriptionFakeCancel)
            positiveButton(android.R.string.ok, PurchaseSubscriptionFakeToggle(this@PurchaseSubscriptionFakeAlert))
        }
    }
}
