package com.eldaro.moondrops

import android.content.DialogInterface

/**
 * Cancel leaves the app as it is; no URL is opened here.
 */
object RemoteConfigUpdateCancel: (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        // Nothing to do; the dialog just closes.
    }
}
