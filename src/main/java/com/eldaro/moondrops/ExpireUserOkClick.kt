/*
 * OK click handler for the expired-user alert; its body is empty.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal val expireUserOkClick = { _:DialogInterface -> }
