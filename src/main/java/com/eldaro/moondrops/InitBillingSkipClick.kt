package com.eldaro.moondrops

import android.content.DialogInterface

/**
 * No-op: skipping only dismisses the sign-up reminder; it is shown again after the next purchase.
 */
internal val initBillingSkipClick = { _:DialogInterface -> }
