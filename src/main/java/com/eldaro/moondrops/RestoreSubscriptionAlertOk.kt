package com.eldaro.moondrops

import android.content.DialogInterface

/**
 * Stateless object, so one shared instance serves every restore dialog.
 */
object RestoreSubscriptionAlertOk: (DialogInterface) -> Unit {

    override fun invoke(p1: DialogInterface) {
        // Nothing to do; the dialog just closes.
    }
}
