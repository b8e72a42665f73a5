/*
 * Sets up a confirmation dialog for one topic: Cancel does nothing, while OK asks the activity to
 * unsubscribe from that topic by its name.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.AlertBuilder

internal class OnAlertChangedDialog(private val activity:MainActivity, private val topicObj:Topic):(AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder:AlertBuilder<*>) {
        alertBuilder.negativeButton(android.R.string.cancel) { }
        alertBuilder.positiveButton(android.R.string.ok) { activity.unsubscribeFromTopic(topicObj, topicObj.name) }
    }
}
