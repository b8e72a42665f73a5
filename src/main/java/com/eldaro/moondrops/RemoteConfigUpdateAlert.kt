/*
 * Adds the update alert's buttons. Update calls the activity's onUrlTappedChanged with
 * MDGlobals.updateAppUrl; the inner Ok class reaches that activity through the outer runnable
 * field. Cancel only closes the dialog.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class RemoteConfigUpdateAlert(val runnable: RemoteConfigRunnable): (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.apply {
            positiveButton("Update", RemoteConfigUpdateOk())
            negativeButton(android.R.string.cancel, RemoteConfigUpdateCancel)
        }
    }

    inner class RemoteConfigUpdateOk: (DialogInterface) -> Unit {

        override fun invoke(dialog: DialogInterface) {
            runnable.activity.onUrlTappedChanged(MDGlobals.updateAppUrl)
        }
    }
}
