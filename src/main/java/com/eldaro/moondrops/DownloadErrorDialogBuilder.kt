/*
 * Alert setup for download errors that adds a single OK button using the empty
 * downloadErrorOkClick handler.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal val downloadErrorDialogBuilder = { builder: AlertBuilder<DialogInterface> ->
    builder.positiveButton(android.R.string.ok, downloadErrorOkClick)
}
