/*
 * Gives an alert two choices: OK logs the user out through activity.logout(true, true), and the
 * "Skip & Ask Me Later" button runs initBillingSkipClick.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class InitBillingLogoutDialogBuilder(private val activity: MainActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok) {
            activity.logout(true, true)
        }
        builder.negativeButton("Skip & Ask Me Later", initBillingSkipClick)
    }
}
