/*
 * Sets up a confirmation dialog whose OK button has the activity remove all alerts, passing true,
 * while Cancel does nothing.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.AlertBuilder

internal class OnClearAlertsDialog(private val activity:MainActivity):(AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder:AlertBuilder<*>) {
        alertBuilder.negativeButton(android.R.string.cancel) { }
        alertBuilder.positiveButton(android.R.string.ok) { activity.removeAllAlerts(true) }
    }
}
