/*
 * Empty OK click handler for the alert built by maxCoinAlertsDialogBuilder.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal val maxCoinAlertsOkClick = { _:DialogInterface -> }
