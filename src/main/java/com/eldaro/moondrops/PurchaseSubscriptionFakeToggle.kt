/*
 * Dialog callback that toggles the stored user profile's subscription status, resets its expiry,
 * saves it locally and remotely, then reloads the web view.
 */
package com.eldaro.moondrops

import android.content.DialogInterface
import android.util.Log
import java.util.Calendar

internal class PurchaseSubscriptionFakeToggle(private val owner:PurchaseSubscriptionFakeAlert):(DialogInterface) -> Unit {
    // Flips the subscription status and sets the expiry to 30 days from now
    override fun invoke(dialogInterface:DialogInterface) {
        // Throws if no user profile is stored.
        var user:UserProfile = MDStorage.retrieveUserProfile()!!
        // Any status of 1 or more, such as 2, becomes 0; 0 or below becomes 1.
        if(user.subscriptionStatus >= 1) {
            user.subscriptionStatus = 0
        } else {
            user.subscriptionStatus = 1
        }

        var expires:Calendar = Calendar.getInstance()
        expires.add(Calendar.DATE, 30)
        user.subscriptionExpire = expires.time
        // The expiry is also stored on its own as epoch milliseconds.
        MDStorage.saveSecureLongValue(user.subscriptionExpire.time, "webSubscriptionExpire")
        Log.d(owner.activity.TAG, "USER PROFILE: " + user + " is subbed: " + user.subscriptionStatus + " expires " + expires)
        MDStorage.saveUserProfile(user)
        MDRemote.saveProfile(user)
        owner.activity.reloadWebview()
    }
}
