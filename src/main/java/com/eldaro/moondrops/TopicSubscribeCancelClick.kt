/*
 * Empty cancel-button handler for the topic-subscribe dialog; it takes no action.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal val topicSubscribeCancelClick = { dialog: DialogInterface -> /* no-op */ }
