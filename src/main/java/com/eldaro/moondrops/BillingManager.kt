/*
 * Wraps the Play Billing client for subscription purchases and reports outcomes to the callbacks
 * passed in. Construction builds the client and connects, then reports current subscriptions
 * through onEntitledPurchases. Later calls go through startServiceConnection, which runs their
 * work at once when connected, or after a successful setup. Purchase results arrive in
 * purchasesUpdatedListener, which checks signatures, routes each purchase to onPurchase,
 * onInvalidError or onCancelled, and records a subscription_state user property. SKU details are
 * cached in products, and receipts can be posted as JSON to verifyReceiptURL off the main thread.
 */
package com.eldaro.moondrops

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import java.util.LinkedList
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

/**
 * onEntitledPurchases gets null when subscriptions aren't supported; onCancelled gets the billing
 * response code of a cancelled or failed flow.
 */
class BillingManager(private val activity: Activity,
                     private val onEntitledPurchases: (List<Purchase>?) -> Unit,
                     private val onCancelled: (Int) -> Unit,
                     private val onPurchase: (Purchase) -> Unit,
                     private val onInitError: (String) -> Unit,
                     private val onInvalidError: (String) -> Unit
) {

    /**
     * Set true only after a successful setup and back to false on disconnect; while it is false,
     * startServiceConnection reconnects before running work.
     */
    var isBillingServiceConnected = false
    private val billingClient: BillingClient
    internal var verifyReceiptURL: String
    /**
     * Replaced by each SKU details query: the returned list on success, an empty list on any
     * failure.
     */
    var products = listOf<SkuDetails>()



    /**
     * LISTENER
     */
    private val purchasesUpdatedListener = object: PurchasesUpdatedListener {

        // subscription_state is set to 1 for any OK result, then overwritten per purchase: 2 for a
        // valid signature, -2 for an invalid one, 3 for pending. Purchases in other states get no
        // callback, and a null list leaves just the 1.
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
            log("PurchasesUpdatedListener response code ${billingResult.responseCode}")
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    logUserProperty("subscription_state", "1")
                    purchases?.forEach {
                        log("BillingResponseCode OK, purchase state: ${it.purchaseState} auto renew: ${it.isAutoRenewing}")
                        log("purchase json: ${it.toString()}")
                        when (it.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                // A purchased item reaches onPurchase only when its original JSON
                                // and signature pass Security.verifyPurchase.
                                if (isSignatureValid(it)) {
                                    log("isSignatureValid verified SUCCESS")
                                    logUserProperty("subscription_state", "2")
                                    onPurchase(it)
                                } else {
                                    log("isSignatureValid FAILED")
                                    logUserProperty("subscription_state", "-2")
                                    onInvalidError("Purchase signature invalid")
                                }
                            }
                            Purchase.PurchaseState.PENDING -> {
                                log("PurchaseState.PENDING...")
                                logUserProperty("subscription_state", "3")
                                onInvalidError("Purchase still pending")
                            }
                        }
                    }
                    log("onPurchasesUpdated(), $purchases")
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    log("onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                    onCancelled(billingResult.responseCode)
                }
                else -> {
                    log("onPurchasesUpdated() got unknown resultCode: ${billingResult.responseCode}")
                    onCancelled(billingResult.responseCode)
                }
            }
        }
    }

    init {
        // Kotlin runs initializers and init blocks in declaration order, so
        // purchasesUpdatedListener, declared above, is already set when passed to setListener.
        // enablePendingPurchases lets purchases arrive in the PENDING state that the listener
        // handles.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()
        verifyReceiptURL = "https://receipts.example/validateReceiptGoogle"
        // Existing subscriptions are reported once connected; if setup fails, onInitError fires
        // instead and no query runs.
        startServiceConnection {
            queryPurchases()
        }
    }

    /**
     * PURCHASES
     */
    private fun getPurchases(skus: Array<String>, @BillingClient.SkuType type: String): List<Purchase> {
        // Reads the client's cached purchases for the type and keeps those whose sku is in skus. A
        // response error yields an empty list, and repeating a sku in skus adds the matching
        // purchase again.
        val queryResult = billingClient.queryPurchases(type)
        val result = queryResult.billingResult
        var purchases = LinkedList<Purchase>()
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            log("Problem getting purchases: ${result.debugMessage}")
        } else {
            queryResult.purchasesList?.forEach {
                for (sku in skus) {
                    if (it.sku == sku) {
                        purchases.add(it)
                    }
                }
            }
        }
        return purchases
    }

    private fun isSignatureValid(purchase: Purchase): Boolean {
        return Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, purchase.originalJson, purchase.signature)
    }

    private fun isSubscriptionPurchaseSupported(): Boolean {
        // Any non-OK code counts as unsupported.
        val result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            log("isSubscriptionPurchaseSupported(), not supported, error response: ${result.responseCode}")
        }
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    internal fun log(message: String) {
        Log.d("BillingManager", message)
    }

    private fun logEvent(eventName: String, vararg params: Pair<String, String>) {
        val bundle = Bundle()
        params.forEach {
            bundle.putString(it.first, it.second)
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    private fun logUserProperty(propName: String, propValue: String) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        firebaseAnalytics.setUserProperty(propName, propValue)
    }

    /**
     * Asks for SUBS details of the given SKUs. The callback arrives asynchronously, and a null
     * list is treated as an error even with an OK code.
     */
    private fun querySubscriptionSkuDetails(skus: List<String>, onSuccess: (List<SkuDetails>) -> Unit, onError: (Int, String) -> Unit) {
        val params = SkuDetailsParams
                .newBuilder()
                .setSkusList(skus)
                .setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                products = skuDetailsList
                onSuccess(skuDetailsList)
            } else {
                products = listOf()
                onError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * SERVICE
     */
    private fun startServiceConnection(task: () -> Unit) {
        // Work queued while disconnected runs only after an OK setup. On failure it is dropped and
        // onInitError gets the debug message, so callers must retry themselves.
        if (isBillingServiceConnected) {
            task()
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                // Clearing the flag makes the next startServiceConnection call reconnect instead
                // of using the disconnected client.
                override fun onBillingServiceDisconnected() {
                    log("onBillingServiceDisconnected()")
                    isBillingServiceConnected = false
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    log("onBillingSetupFinished(...), billingResult=$billingResult")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        isBillingServiceConnected = true
                        task.invoke()
                    } else {
                        log("Billing response invalid ${billingResult.responseCode} / ${billingResult.debugMessage}")
                        onInitError(billingResult.debugMessage)
                    }
                }
            })
        }
    }

    fun acknowledgePurchase(purchase: Purchase) {
        log("acknowledgePurchase() ${purchase.isAcknowledged}")
        // Already acknowledged purchases are skipped. The result is only logged, so a failed
        // acknowledgement is not retried here.
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(params, object: AcknowledgePurchaseResponseListener{
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    log("acknowledgePurchase(), billingResult=$billingResult")
                }
            })
        }
    }

    fun acknowledgePurchase(purchase: PurchaseHistoryRecord) {
        log("force acknowledgePurchase()")
        // Sends an acknowledgement for the record's token without any acknowledged check; the
        // result is only logged.
        val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        billingClient.acknowledgePurchase(params, object: AcknowledgePurchaseResponseListener{
            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                log("acknowledgePurchase(), billingResult=$billingResult")
            }
        })
    }

    fun destroy() {
        log("billingClient destroy()")
        // endConnection runs only on a ready client, so calling destroy twice, or before setup
        // completes, does nothing beyond logging.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    @Throws(IOException::class)
    fun isSignatureValid(purchase: PurchaseHistoryRecord): Boolean {
        // Same check as for Purchase, applied to a history record's JSON and signature.
        return Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, purchase.originalJson, purchase.signature)
    }

    /**
     * API
     */
    object Sku {
        const val TEST_PURCHASED: String = "android.test.purchased"
        const val TEST_CANCELED: String = "android.test.canceled"
        const val TEST_UNAVAILABLE: String = "android.test.item_unavailable"
    }

    /**
     * API
     */
    fun queryMonthlySubscriptionSkuDetails(onSuccess: (List<SkuDetails>) -> Unit, onError: (Int, String) -> Unit) {
        // Both monthly SKUs from MDGlobals are queried together; onSuccess gets whichever details
        // the store returns.
        startServiceConnection {
            log("query subscription product: ${MDGlobals.MONTHLY_SUBSCRIPTION} and ${MDGlobals.MONTHLY_SUBSCRIPTION2}")
            querySubscriptionSkuDetails(listOf(MDGlobals.MONTHLY_SUBSCRIPTION, MDGlobals.MONTHLY_SUBSCRIPTION2), onSuccess, onError)
        }
    }

    /**
     * API
     */
    fun queryPurchases() {
        log("queryPurchases: ${isSubscriptionPurchaseSupported()}")
        // Runs after connection from init. An error is only logged with no callback, while
        // unsupported subscriptions call onEntitledPurchases with null.
        if (isSubscriptionPurchaseSupported()) {
            val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (purchasesResult.responseCode != BillingClient.BillingResponseCode.OK) {
                log("Error trying to query purchases: ${purchasesResult.billingResult.debugMessage}")
            } else {
                onEntitledPurchases(purchasesResult.purchasesList)
            }
        } else {
            onEntitledPurchases(null)
        }
    }

    /**
     * API
     */
    fun queryPurchasesHistory(onComplete: (List<PurchaseHistoryRecord>?) -> Unit) {
        // Unlike the other API calls, this does not go through startServiceConnection. It calls
        // onComplete with null when subscriptions are unsupported or the query fails.
        if (isSubscriptionPurchaseSupported()) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { response, purchases ->
                log("queryPurchaseHistoryAsync(), code: ${response.responseCode} stringcode: ${response.toString()}, response: ${purchases}")
                if (response.responseCode == BillingClient.BillingResponseCode.OK) {
                    onComplete(purchases)
                } else {
                    log("queryPurchaseHistoryAsync() invalid code: ${response.responseCode}")
                    onComplete(null)
                }
            }
        } else {
            onComplete(null)
        }
    }

    /**
     * API
     */
    fun startPurchaseFlow(sku: SkuDetails) {
        startServiceConnection {

            val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .build()
            // Play shows its own purchase UI, and the outcome arrives later in
            // purchasesUpdatedListener; the result returned here is only logged.
            val responseCode = billingClient.launchBillingFlow(activity, flowParams)
            log("startPurchaseFlow(...), billingResult=$responseCode")
        }
    }

    /**
     * API
     */
    fun startPurchaseFlowUpgrade(sku: SkuDetails, oldSkuId: String) {

        log("startPurchaseFlowUpgrade UPGRADE MODE $oldSkuId")

        startServiceConnection {

            // Replace the held subscription to the old SKU, if there is one
            val oldSubscriptions = getPurchases(arrayOf(oldSkuId), BillingClient.SkuType.SUBS)
            log("held subscriptions $oldSubscriptions");
            val flowParams = BillingFlowParams.newBuilder()
            flowParams.setSkuDetails(sku)
            // Only the first held purchase of oldSkuId is replaced; with none held, the flow
            // becomes a plain new purchase.
            if (oldSubscriptions.size > 0) {
                flowParams.setOldSku(oldSubscriptions[0].sku, oldSubscriptions[0].purchaseToken)
            }
            val responseCode = billingClient.launchBillingFlow(activity, flowParams.build())
            log("startPurchaseFlowUpgrade(...), billingResult=$responseCode")
        }
    }

    /**
     * API
     */
    fun validateReceipt(purchase: Purchase, uid: String, complete: (Response?) -> Unit) {
    }

    /**
     * API
     */
    @Throws(JSONException::class)
    fun validateReceipt(purchaseJson: org.json.JSONObject, uid: String, complete: (Response?) -> Unit) {
        // Maps Play's productId, packageName and purchaseToken fields to sku_id, package_name and
        // purchase_token, and adds uid. Without purchaseToken, complete gets null at once; if
        // purchaseToken is present but productId or packageName is missing, get throws
        // JSONException.
        if (purchaseJson.has("purchaseToken")) {
            val json = JSONObject()
            json.put("sku_id", purchaseJson.get("productId"))
            json.put("package_name", purchaseJson.get("packageName"))
            json.put("purchase_token", purchaseJson.get("purchaseToken"))
            json.put("uid", uid)
            log("Posting json: ${json.toString()}")
            // The request runs on an Anko background thread. A response is handed to complete on
            // the UI thread, and any exception from the request gives complete(null).
            doAsync {
                try {
                    val response = sendRequest(verifyReceiptURL, "POST", json.toString())
                    uiThread {
                        complete(response)
                    }
                }
                catch (e: Exception) { // CATCHING CONNECTION ERROR TO OUR SERVER
                    log("validateReceipt error ${e.toString()}")
                    complete(null)
                }
            }
        } else {
            log("validateReceipt no purchaseToken in json")
            complete(null)
        }
    }

    /**
     * STATIC
     */
    companion object {

        /**
         * Reads a subscription period in ISO 8601 form, taking index 1 as the count and index 2 as
         * the unit: "P3M" gives "3 months", and "P1Y" gives "year", or "1 year" when
         * isIncludeSingularNumber is true. Strings shorter than three characters give "", and a
         * unit other than Y, M or W leaves the word empty.
         */
        fun formatPeriod(period: String, isIncludeSingularNumber: Boolean): String {
            if (period.length < 3) { return "" }
            val isFirstChar1: Boolean = (period.get(1) == '1')
            var string: String = ""
            when (period.get(2)) {
                'Y' -> { string = if (isFirstChar1) { "year" } else { "years" }}
                'M' -> { string = if (isFirstChar1) { "month" } else { "months" }}
                'W' -> { string = if (isFirstChar1) { "week" } else { "weeks" }}
            }
            if (isFirstChar1 && !isIncludeSingularNumber) {
                return string
            } else { return "${period.get(1)} " + string }
        }
    }

}

/**
 * Singular periods drop the number, so "P1W" shows as "week" and "P2W" as "2 weeks".
 */
fun SkuDetails.displayPeriod(): String {
  return BillingManager.formatPeriod(subscriptionPeriod, false)
}
