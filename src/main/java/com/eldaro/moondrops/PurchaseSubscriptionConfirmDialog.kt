/*
 * Adds one OK button to an alert; clicking it runs no extra code.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.AlertBuilder

internal object PurchaseSubscriptionConfirmDialog:(AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder:AlertBuilder<*>) {
        alertBuilder.positiveButton(android.R.string.ok) { }
    }
}
