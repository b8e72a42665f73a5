/*
 * Handles a completed billing purchase by storing its JSON on the model, showing progress in the
 * premium dialog if one is open, and asking the billing object to validate the receipt for the
 * stored profile's user ID. In the validation callback, an unexpired receipt sets the profile's
 * subscription status and expiry and saves the profile locally and remotely. It also acknowledges
 * the purchase, updates the dialog, shows a thank-you alert and pushes the status into the
 * webview. Any other outcome shows a failure alert.
 */
package com.eldaro.moondrops

import android.util.Log
import com.android.billingclient.api.Purchase
import java.util.Date
import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 * Purchase complete handler class.
 */
internal class PurchaseHandler(private val activity: MainActivity): (Purchase) -> Unit {

    override fun invoke(purchase: Purchase) {
        //analytics
        activity.logUserProperty("subscription_state", "4")
        //save purchase data
        val model = activity.model
        model.purchaseData = purchase.originalJson
        Log.d(activity.TAG, "BillingManager onPurchase complete $purchase, validating receipt...")
        //open progress bar in dialog if existing
        activity.premiumDialogRef?.toggleProgress(true)
        //validate purchase with server
        val profile = MDStorage.retrieveUserProfile()!!
        val jsonData = JSONObject(model.purchaseData)
        activity.billing.validateReceipt(jsonData, profile.userID) { response ->
            //turn off progress bar
            activity.premiumDialogRef?.togglePurchaseButton(false)
            activity.premiumDialogRef?.toggleProgress(false)
            // Stays false unless the unexpired branch runs to the end, so together with a null
            // response it decides whether the failure alert appears.
            var sub = false
            //validate
            if (response != null) {
                val json = JSONObject(response.body)
                Log.d(activity.TAG, "validateReceipt response ${response.statusCode} to json $json")
                // A body without "expiration" skips every update and leaves sub false, so it is
                // reported as a failure.
                if (json.has("expiration")) {
                    // The value goes through Date(long), so the server's expiration is read as
                    // epoch milliseconds.
                    val expire = Date(json.getLong("expiration"))
                    if (!json.getBoolean("expired")) {
                        //analytics
                        activity.logUserProperty("subscription_state", "5")
                        // An active subscription starts at status 1 and becomes 2 only when the
                        // product string equals MONTHLY_SUBSCRIPTION2.
                        profile.subscriptionStatus = 1
                        if (json.has("product")) {
                            if (json.getString("product") == MDGlobals.MONTHLY_SUBSCRIPTION2) {
                                profile.subscriptionStatus = 2
                            }
                        }
                        profile.subscriptionExpire = expire
                        //save profile
                        MDStorage.saveSecureLongValue(profile.subscriptionExpire.time, "webSubscriptionExpire")
                        MDStorage.saveUserProfile(profile)
                        MDRemote.saveProfile(profile)
                        sub = true
                        //acknowledge
                        activity.billing.acknowledgePurchase(purchase)
                        Log.d(activity.TAG, "has dialog? ${activity.premiumDialogRef != null}}")
                        // The dialog's enabled state follows the status chosen above, so a
                        // second-product purchase shows the second button variant.
                        if (profile.subscriptionStatus == 2) {
                            activity.premiumDialogRef?.showPurchase2Enabled("THANK YOU")
                        } else {
                            activity.premiumDialogRef?.showPurchaseEnabled("THANK YOU")
                        }
                        // Guest profiles get a dialog built by InitBillingLogoutDialogBuilder that
                        // prompts for registration, while registered users only get a plain OK
                        // alert.
                        activity.runOnUiThread {
                            //thank you dialog
                            if (profile.isAnon) {
                                //show reminder dialog to sign up for account
                                activity.alert("Thank you. Premium enabled for guest account. Register your account so we can save your filter/alert preferences, as well as receive our 'Indicator Performance' reports.", "Finish Sign Up?", InitBillingLogoutDialogBuilder(activity)).show()
                            } else {
                                //just alert
                                activity.alert("Thank you. Premium enabled for your account", "Subscription purchase complete") {
                                    positiveButton(android.R.string.ok) {}
                                }.show()
                            }
                        }
                        //update webview
                        activity.injectJsCommand("injectSub", profile.subscriptionStatus.toString())
                    } else {
                        // An expired receipt changes nothing on the profile and leaves sub false,
                        // so the failure alert below is shown as well.
                        Log.d(activity.TAG, "new purchase expired!")
                        //analytics
                        activity.logUserProperty("subscription_state", "-1")
                    }
                }
            }
            //validation failed
            if (response == null || !sub) {
                // Reached for a null response, a body without expiration, or an expired receipt.
                Log.d(activity.TAG, "validateReceipt FAILED")
                activity.runOnUiThread {
                    activity.alert("Sorry, this subscription has failed.", "Subscription failed") {
                        positiveButton(android.R.string.ok) {}
                    }.show()
                }
            }
        }
    }
}
