package com.eldaro.moondrops

import android.content.DialogInterface

/**
 * Stateless object, so one shared instance serves every restore dialog.
 */
object RestoreSubscriptionAlertOk: (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        // Nothing to do; the dialog just closes.
    }
}
