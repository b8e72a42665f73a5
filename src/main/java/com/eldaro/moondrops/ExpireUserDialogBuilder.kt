/*
 * Adds a single OK button with the empty expireUserOkClick handler; the explicit type marks it as
 * an AlertBuilder setup function.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal val expireUserDialogBuilder:(AlertBuilder<DialogInterface>) -> Unit = { builder: AlertBuilder<DialogInterface> ->
    builder.positiveButton(android.R.string.ok, expireUserOkClick)
}
