/*
 * Dialog cancel callback that performs no work when invoked.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal object PurchaseSubscriptionFakeCancel:(DialogInterface) -> Unit {
    override fun invoke(dialogInterface:DialogInterface) {
    }
}
