/*
 * Restores a monthly subscription from purchase history records. Each record with either monthly
 * SKU and a valid signature is sent to billing.validateReceipt as JSON, with the package name and
 * user ID added. If the reply has an expiration and is not expired, the callback updates the
 * profile, local storage and remote profile, shows a success alert, acknowledges the purchase and
 * sends the status to the web layer. Any other reply shows an expired alert. If no record matches,
 * a not-found alert is shown.
 */
package com.eldaro.moondrops

import android.util.Log
import com.android.billingclient.api.PurchaseHistoryRecord
import org.jetbrains.anko.alert
import org.json.JSONObject
import java.util.Date

class RestoreSubscriptionHandler(val activity: MainActivity, val userProfile: UserProfile): (List<PurchaseHistoryRecord>?) -> Unit {

    override fun invoke(historyList: List<PurchaseHistoryRecord>?) {
        // This is set when a SKU matches, before the signature check, and only decides whether the
        // not-found alert below appears.
        var foundSub = false

        historyList?.forEach { purchase ->
            if (purchase.sku == MDGlobals.MONTHLY_SUBSCRIPTION || purchase.sku == MDGlobals.MONTHLY_SUBSCRIPTION2) {
                foundSub = true
                Log.d(activity.TAG, "sku ${purchase.sku}, and ${purchase.originalJson}, package ${activity.packageName}")

                if (activity.billing.isSignatureValid(purchase)) {
                    val purchaseJson = JSONObject(purchase.originalJson)
                    purchaseJson.put("packageName", activity.packageName)
                    // This runs once for each valid matching record, so several records lead to
                    // several validations and several alerts.
                    activity.billing.validateReceipt(purchaseJson, userProfile.userID) { response ->
                        var gotResponse = false
                        // The progress indicator is hidden on every reply, whether it succeeds or
                        // not.
                        activity.premiumDialogRef?.toggleProgress(false)
                        if (response != null) {
                            val retRes = JSONObject(response.body)
                            Log.d(activity.TAG, "validateReceipt response ${response.statusCode} to json $retRes")
                            if (retRes.has("expiration")) {
                                // Date takes epoch milliseconds, so 86400000 means one day after
                                // the epoch.
                                val utcDate = Date(retRes.getLong("expiration"))
                                // expired is read only when expiration is present; org.json's
                                // getBoolean throws if the key is missing.
                                if (retRes.getBoolean("expired") != true) {
                                    userProfile.subscriptionStatus = 1
                                    // The product named in the reply sets the status, not the
                                    // record's SKU: MONTHLY_SUBSCRIPTION2 raises it from 1 to 2.
                                    if (retRes.has("product") && retRes.getString("product") == MDGlobals.MONTHLY_SUBSCRIPTION2) {
                                        userProfile.subscriptionStatus = 2
                                    }
                                    userProfile.subscriptionExpire = utcDate
                                    // The expiry is stored in milliseconds under
                                    // webSubscriptionExpire before the profile is saved locally
                                    // and remotely.
                                    MDStorage.saveSecureLongValue(userProfile.subscriptionExpire.time, "webSubscriptionExpire")
                                    MDStorage.saveUserProfile(userProfile)
                                    MDRemote.saveProfile(userProfile)
                                    gotResponse = true

                                    activity.runOnUiThread {
                                        activity.alert(
                                            "Thank you. Premium restored for your account",
                                            "Subscription restore complete",
                                            RestoreSubscriptionSuccessAlert
                                        ).show()
                                    }
                                    activity.model.purchaseData = purchaseJson.toString()
                                    activity.billing.acknowledgePurchase(purchase)
                                    // The numeric status, 1 or 2, is passed as a string to the
                                    // injectSub command.
                                    activity.injectJsCommand("injectSub", "${userProfile.subscriptionStatus}")
                                }
                            }
                        }

                        // A reply with no expiration, or with expired true, leaves gotResponse
                        // false and ends up here.
                        if (response == null || !gotResponse) {
                            Log.d(activity.TAG, "validateReceipt FAILED")
                            activity.runOnUiThread {
                                // The title follows the record's SKU, so MONTHLY_SUBSCRIPTION2
                                // gives "Premium Plus expired".
                                val premiumTitle = if (purchase.sku == MDGlobals.MONTHLY_SUBSCRIPTION2) "Premium Plus" else "Premium"
                                activity.alert(
                                    "Sorry, the $premiumTitle subscription is expired. Renew your subscription to enable premium.",
                                    "$premiumTitle expired",
                                    RestoreSubscriptionExpiredAlert
                                ).show()
                            }
                        }
                    }
                }
            }
        }

        // This check runs right after the loop, before any validation reply. A null or empty list
        // also reaches it.
        if (!foundSub) {
            activity.premiumDialogRef?.toggleProgress(false)
            activity.alert(
                "No valid subscription found for user.",
                "Subscription not found",
                RestoreSubscriptionNotFoundAlert
            ).show()
        }
    }
}
