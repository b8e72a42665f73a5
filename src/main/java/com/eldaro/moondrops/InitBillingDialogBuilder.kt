/*
 * Alert setup for billing init errors that gives the alert one OK button with an empty handler.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal val initBillingDialogBuilder = { builder: AlertBuilder<DialogInterface> ->
    builder.positiveButton(android.R.string.ok, initBillingOkClick)
}
