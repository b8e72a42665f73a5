/*
 * Gives the expired alert a single OK button whose handler is empty, so tapping it just closes the
 * dialog.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object RestoreSubscriptionExpiredAlert: (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton(android.R.string.ok, RestoreSubscriptionExpiredOk)
    }
}
