/*
 * Gives an alert just an OK button, whose handler is an empty lambda.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.AlertBuilder

internal object PurchaseSubscriptionDialog:(AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder:AlertBuilder<*>) {
        alertBuilder.positiveButton(android.R.string.ok) { }
    }
}
