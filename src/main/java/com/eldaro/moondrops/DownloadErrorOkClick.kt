/*
 * OK click handler for the download error alert; its body is empty.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal val downloadErrorOkClick = { _:DialogInterface -> }
