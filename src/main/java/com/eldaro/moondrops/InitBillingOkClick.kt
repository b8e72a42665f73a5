/*
 * OK click handler used by the billing init error alert; it does nothing.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal val initBillingOkClick = { _:DialogInterface -> }
