/*
 * Alert setup that adds only an OK button, bound to the empty maxCoinAlertsOkClick handler.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal val maxCoinAlertsDialogBuilder = { builder:AlertBuilder<DialogInterface> ->
    builder.positiveButton(android.R.string.ok, maxCoinAlertsOkClick)
}
