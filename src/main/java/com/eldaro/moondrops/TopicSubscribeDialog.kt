/*
 * Sets up the subscribe confirmation dialog. Cancel does nothing, while OK calls the activity's
 * subscribeToTopic with the topic given at construction.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class TopicSubscribeDialog(private val activity: MainActivity, private val topicObj: Topic): (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.negativeButton(android.R.string.cancel, topicSubscribeCancelClick)
        builder.positiveButton(android.R.string.ok) {
            activity.subscribeToTopic(topicObj)
        }
    }
}
