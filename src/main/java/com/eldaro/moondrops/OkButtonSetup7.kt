package com.eldaro.moondrops

import org.jetbrains.anko.AlertBuilder
import android.content.DialogInterface

internal val okClickNoOp7 = { dialog: DialogInterface -> /* no-op */ }
/**
 * A single OK button that only closes the dialog.
 */
internal val okButtonSetup7: AlertBuilder<DialogInterface>.() -> Unit = {
    positiveButton(android.R.string.ok, okClickNoOp7)
}
