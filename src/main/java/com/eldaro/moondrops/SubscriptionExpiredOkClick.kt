/*
 * On OK, asks the activity to recheck the given profile's remote web subscription expiry, passing
 * true as the second argument.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal class SubscriptionExpiredOkClick(private val activity:MainActivity, private val userProfile:UserProfile) : (DialogInterface)->Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.checkRemoteWebSubscriptionStatusExpired(userProfile, true)
    }
}
