/*
 * Stateless builder callback that gives a purchase-failure alert a single OK button that only
 * dismisses it.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Alert used after failed purchase.
 */
internal object PurchaseAlertInit: (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.positiveButton(android.R.string.ok) {}
    }
}
