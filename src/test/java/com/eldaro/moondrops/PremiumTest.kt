/*
 * Exercises premium subscriptions under Robolectric. It covers the premium dialog opened from the
 * menu, purchase and upgrade flows launched through BillingStandIn, receipt validation against a
 * ReceiptServer, and the expiry checks MainActivity makes at start-up and when the user returns.
 * Every test starts from Stage.reset and stops the server afterwards. Tests that validate receipts
 * set main.billing.verifyReceiptURL from server.start() before any purchase is handled. Results
 * are read from the newest alert, from the profile and secure values in MDStorage, and from the
 * user's Firestore document, and asynchronous steps are awaited by polling with waitFor.
 */
package com.eldaro.moondrops

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.eldaro.moondrops.stubs.ReceiptServer
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val full = MDGlobals.MONTHLY_SUBSCRIPTION
    private val plus = MDGlobals.MONTHLY_SUBSCRIPTION2
    /**
     * A day in milliseconds is 24 × 3600 × 1000 = 86,400,000; every expiry below is an offset from
     * now in these units.
     */
    private val day = 24L * 3600 * 1000
    /**
     * One receipt server belongs to each test instance, and tearDown stops it after every test.
     */
    private val server = ReceiptServer()

    @Before
    fun setUp() = Stage.reset()

    @After
    fun tearDown() = server.stop()

    @Test
    fun premiumDialogShowsPricesAndStartsFlows() {
        user()
        val main = Stage.startMain()
        val premium = openPremium(main)
        assertEquals("$4.99 per month", premium.findViewById<TextView>(R.id.prem_price).text.toString())
        assertEquals("$9.99 per month", premium.findViewById<TextView>(R.id.prem_price2).text.toString())
        assertEquals("FREE", premium.findViewById<TextView>(R.id.prem_status).text.toString())

        // For a free user the purchase3 button finds no subscription and shows an alert instead of
        // launching a flow.
        press(premium, R.id.btn_purchase3)
        assertEquals("Subscription not found", Stage.title())

        // With no purchase held, the full button launches a new flow with no oldSku. Once a plus
        // purchase is held, the same button launches an upgrade that carries the plus SKU and its
        // purchase token.
        press(premium, R.id.btn_purchase)
        assertEquals(full, BillingStandIn.lastLaunchedFlow().skuDetails.sku)
        assertNull(BillingStandIn.lastLaunchedFlow().oldSku)
        val held = paid(plus).also { BillingStandIn.hold(it) }
        press(premium, R.id.btn_purchase)
        assertEquals(full, BillingStandIn.lastLaunchedFlow().skuDetails.sku)
        assertEquals(plus, BillingStandIn.lastLaunchedFlow().oldSku)
        assertEquals(held.purchaseToken, BillingStandIn.lastLaunchedFlow().oldSkuPurchaseToken)

        // Each link button starts an intent whose data string must equal the matching MDGlobals
        // URL; nextStartedActivity takes one intent off the queue per press.
        for ((button, url) in listOf(R.id.btn_purchase4 to MDGlobals.manageSubscriptionUrl,
                R.id.btn_terms to MDGlobals.termsUrl, R.id.btn_privacy to MDGlobals.privacyUrl)) {
            press(premium, button)
            assertEquals(url, shadowOf(main).nextStartedActivity.dataString)
        }
        // Closing dismisses the dialog and also clears MainActivity's premiumDialogRef.
        press(premium, R.id.prem_btn_close)
        assertFalse(premium.isShowing)
        assertNull(main.premiumDialogRef)
    }

    @Test
    fun activePlanIsNotBoughtAgain() {
        // Status 1 with an expiry ten days ahead counts as an active plan, so pressing purchase
        // shows the enabled alert and launches no flow.
        val profile = subscriber(Date(System.currentTimeMillis() + 10 * day))
        val main = Stage.startMain()
        val premium = openPremium(main)
        assertEquals("PREMIUM ACTIVE", premium.findViewById<TextView>(R.id.prem_status).text.toString())
        press(premium, R.id.btn_purchase)
        assertEquals("Premium enabled", Stage.title())
        // The alert's message ends with the saved expiry in the dd-MMM-yyyy pattern, followed by a
        // period.
        assertTrue(Stage.message()!!.endsWith(SimpleDateFormat("dd-MMM-yyyy").format(profile.subscriptionExpire) + "."))
        assertNull(BillingStandIn.lastLaunchedFlow())
    }

    @Test
    fun billingErrorsShowTheirAlerts() {
        // Setup is made to fail with response code 3 before MainActivity starts; opening premium
        // then reports it, using the result's debug message as the alert text.
        BillingStandIn.failSetup(BillingResult(3, "Billing unavailable"))
        user()
        val main = Stage.startMain()
        main.findViewById<View>(R.id.btn_menu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_premium).performClick()
        Stage.idle()
        assertEquals("Billing not setup", Stage.title())
        assertEquals("Billing unavailable", Stage.message())

        // A purchase from the flow fails the signature check (placeholder key); a pending one waits.
        val pending = JSONObject(paid(full).originalJson).put("purchaseState", 2)
        for ((purchase, msg) in listOf(paid(full) to "Purchase signature invalid",
                Purchase(pending.toString(), "sig") to "Purchase still pending")) {
            // deliver passes each purchase to the app with response code 0. Neither case may
            // change the saved status, which is checked as 0 after the loop.
            BillingStandIn.deliver(BillingResult(0, ""), listOf(purchase))
            Stage.idle()
            assertEquals("Billing Issue", Stage.title())
            assertEquals(msg, Stage.message())
        }
        assertEquals(0, MDStorage.retrieveUserProfile()!!.subscriptionStatus)
    }

    @Test
    fun purchaseBehindTheCheckIsValidatedSavedAndAcknowledged() {
        val profile = user()
        val main = Stage.startMain()
        // The validation URL is pointed at the local server before any purchase reaches
        // validation.
        main.billing.verifyReceiptURL = server.start()
        // hold records the purchase with BillingStandIn, and its acknowledgement is read back from
        // there later. The second full purchase below is not held, and it ends in "Subscription
        // failed".
        val bought = paid(full).also { BillingStandIn.hold(it) }
        // PurchaseHandler is called directly, so the signature check that rejects these purchases
        // in billingErrorsShowTheirAlerts never runs.
        PurchaseHandler(main)(bought)
        waitFor { Stage.title() == "Subscription purchase complete" }
        val saved = MDStorage.retrieveUserProfile()!!
        assertEquals(1, saved.subscriptionStatus)
        // The expiry is the purchase time plus thirty days: a purchaseTime of T is saved as T +
        // 2,592,000,000 ms.
        assertEquals(bought.purchaseTime + 30 * day, MDStorage.retrieveSecureLongValue("webSubscriptionExpire"))
        // Firestore returns whole numbers as Long, which is why the status is compared with 1L.
        assertEquals(1L, remote(profile)["subscription_status_a"])
        assertTrue(BillingStandIn.heldPurchases().single().isAcknowledged)
        assertEquals("1", Stage.lastInjected(main, "injectSub"))

        PurchaseHandler(main)(paid(full))
        waitFor { Stage.title() == "Subscription failed" }

        // The profile becomes anonymous before the plus purchase. It gets status 2 and a "Finish
        // Sign Up?" prompt, whose positive button opens LoginActivity with the signup extra.
        MDStorage.saveUserProfile(saved.copy(isAnon = true))
        PurchaseHandler(main)(paid(plus).also { BillingStandIn.hold(it) })
        waitFor { Stage.title() == "Finish Sign Up?" }
        assertEquals(2, MDStorage.retrieveUserProfile()!!.subscriptionStatus)
        assertEquals("2", Stage.lastInjected(main, "injectSub"))
        Stage.click()
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("signup", false))
    }

    @Test
    fun lapsedSubscriberWithoutPurchaseDataIsExpiredAtStart() {
        // The subscription expired a day ago and there is no purchase_data, so start-up marks it
        // expired, sets status 0 both locally and remotely, and drops the alerts and their topic.
        val profile = subscriber(Date(System.currentTimeMillis() - day))
        FirebaseMessaging.getInstance().subscribeToTopic("1w.fx.124_126")
        MDStorage.saveValue("1w.fx.124_126", "alerts")
        val main = Stage.startMain()
        assertEquals("Subscription expired", Stage.title())
        assertEquals(0, MDStorage.retrieveUserProfile()!!.subscriptionStatus)
        assertEquals(0L, remote(profile)["subscription_status_a"])
        assertEquals("", main.model.alerts)
        assertFalse("1w.fx.124_126" in FirebaseMessaging.getInstance().subscribedTopics)
    }

    @Test
    fun lapsedSubscriberWithPurchaseDataIsRenewed() {
        val profile = subscriber(Date(System.currentTimeMillis() + day))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().billing.verifyReceiptURL = server.start()
        val bought = paid(full).also { BillingStandIn.hold(it) }
        // Together with a webSubscriptionExpire a day in the past, the stored purchase JSON is
        // what sends the return to the app into a new validation.
        MDStorage.saveValue(bought.originalJson, "purchase_data")
        MDStorage.saveSecureLongValue(System.currentTimeMillis() - day, "webSubscriptionExpire")
        // Coming back to the app (onStart queries purchases) finds the expiry passed and validates again.
        controller.pause().stop().restart().resume()
        // A renewal writes purchaseTime + 30 days locally and writes it as a Timestamp to
        // subscription_expire_a; toDate().time turns that back into epoch milliseconds.
        val renewed = bought.purchaseTime + 30 * day
        waitFor { MDStorage.retrieveSecureLongValue("webSubscriptionExpire") == renewed }
        assertEquals(1, MDStorage.retrieveUserProfile()!!.subscriptionStatus)
        assertEquals(renewed, (remote(profile)["subscription_expire_a"] as Timestamp).toDate().time)
        // The renewal happens without showing any dialog.
        assertNull(Stage.dialog())
    }

    @Test
    fun restoreKeepsTheCheckAndWebSubscriptionExpires() {
        val profile = user()
        val main = Stage.startMain()
        main.billing.verifyReceiptURL = server.start()
        // A paid record whose signature fails the placeholder key: found, not validated, not restored.
        val record = paid(full).also { BillingStandIn.hold(it) }.let { PurchaseHistoryRecord(it.originalJson, it.signature) }
        RestoreSubscriptionHandler(main, profile)(listOf(record))
        // The expected outcome is that nothing changes, so there is no condition for waitFor to
        // poll; a fixed pause lets any background work end before the looper runs.
        Thread.sleep(300)
        Stage.idle()
        assertNull(Stage.dialog())
        assertEquals(0, MDStorage.retrieveUserProfile()!!.subscriptionStatus)

        val subs = FirebaseFirestore.getInstance().collection(MDGlobals.subscriptionsCollection).document(profile.userID)
        // merge keeps the document's other fields. Status 1 with an expiry a day ago is what the
        // check resets to 0.
        subs.set(mapOf("status" to 1, "max_devices" to 2, "expire" to Timestamp(Date(System.currentTimeMillis() - day))), SetOptions.merge())
        main.checkRemoteWebSubscriptionStatusExpired(profile)
        Stage.idle()
        assertEquals(0L, subs.get().result!!.data!!["status"])
    }

    @Test
    fun periodsReceiptsAndSignatures() {
        // The formatter takes ISO-8601 periods: P1M gives "month", or "1 month" when the flag is
        // true. Larger counts appear with a plural unit even when the flag is false, and a period
        // with no unit gives an empty string.
        assertEquals("month", BillingManager.formatPeriod("P1M", false))
        assertEquals("1 month", BillingManager.formatPeriod("P1M", true))
        assertEquals("3 months", BillingManager.formatPeriod("P3M", false))
        assertEquals("year", BillingManager.formatPeriod("P1Y", false))
        assertEquals("2 weeks", BillingManager.formatPeriod("P2W", false))
        assertEquals("", BillingManager.formatPeriod("P1", true))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The five callbacks do nothing; only validateReceipt is used here.
        val billing = BillingManager(activity, {}, {}, {}, {}, {})
        // answer starts non-null, so assertNull proves that the callback ran synchronously and
        // received null for JSON that holds only a productId.
        var answer: Response? = Response(0, "unset")
        billing.validateReceipt(JSONObject().put("productId", full), "uid") { answer = it }
        assertNull(answer)

        val data = paid(full).originalJson
        // Verification against BASE_64_ENCODED_PUBLIC_KEY fails both for a signature that does not
        // match and for empty data.
        assertFalse(Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, data, "c2ln"))
        assertFalse(Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, "", "c2ln"))
    }

    private fun user(status: Int = 0) = Stage.signIn(status)

    /**
     * Every purchase is for the app's package, dated now, and carries the same signature string.
     */
    private fun paid(sku: String) = BillingStandIn.paidPurchase("com.eldaro.moondrops", sku, System.currentTimeMillis(), "c2ln")

    /**
     * The profile is saved both locally and to Firestore, so start-up checks find the same status
     * and expiry on both sides.
     */
    private fun subscriber(expire: Date): UserProfile {
        val profile = user(1).apply { subscriptionExpire = expire }
        MDStorage.saveUserProfile(profile)
        MDRemote.saveProfile(profile)
        return profile
    }

    /**
     * Reads the user document synchronously from the task's result, which assumes the read has
     * already completed.
     */
    private fun remote(profile: UserProfile): Map<String, Any> =
        FirebaseFirestore.getInstance().collection(MDGlobals.usersCollection).document(profile.userID).get().result!!.data!!

    /**
     * Premium is opened from the menu dialog's btn_premium; idle lets the premium dialog appear
     * before the newest dialog is cast.
     */
    private fun openPremium(main: MainActivity): PremiumDialog {
        main.findViewById<View>(R.id.btn_menu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_premium).performClick()
        Stage.idle()
        return ShadowDialog.getLatestDialog() as PremiumDialog
    }

    private fun press(dialog: PremiumDialog, id: Int) {
        dialog.findViewById<View>(id).performClick()
        Stage.idle()
    }

    /**
     * Checks the condition every 20 ms and runs the main looper in between so posted callbacks can
     * run; after ten seconds it fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            Stage.idle()
        }
    }
}
