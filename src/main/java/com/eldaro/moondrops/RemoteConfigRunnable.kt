/*
 * When run, shows an app-update alert on the activity, with buttons from a RemoteConfigUpdateAlert
 * that holds this runnable.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.alert

class RemoteConfigRunnable(val activity: MainActivity): Runnable {

    override fun run() {
        activity.alert(
            "Please update to the latest version of Moondrops on the Play Store.",
            "App update available",
            RemoteConfigUpdateAlert(this)
        ).show()
    }
}
