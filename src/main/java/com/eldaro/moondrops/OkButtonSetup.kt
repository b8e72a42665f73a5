/*
 * Shared AlertBuilder setup that adds one OK button whose handler does nothing, so clicking it
 * only dismisses.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.AlertBuilder
import android.content.DialogInterface

internal val okClickNoOp = { dialog: DialogInterface -> /* no-op */ }
/**
 * A single OK button that only closes the dialog.
 */
internal val okButtonSetup: AlertBuilder<DialogInterface>.() -> Unit = {
    positiveButton(android.R.string.ok, okClickNoOp)
}
