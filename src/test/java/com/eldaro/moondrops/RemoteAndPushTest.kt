/*
 * Checks how remote config values, FCM messages and new tokens reach the app. Config is fed by
 * writing JSON to a temp file, setting its path in a system property and then calling
 * fetchAndActivate. tearDown fetches an empty config and restores the MDGlobals fields those
 * values overwrite, because they survive into later tests. Push tests create
 * MDFirebaseMessagingService directly and then start MainActivity with the intent a notification
 * carries, to see which market and filters it picks.
 */
package com.eldaro.moondrops

import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import android.widget.RadioGroup
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RemoteAndPushTest {
    /**
     * There is one temp file per test instance, rewritten by every fetch.
     */
    private val config = File.createTempFile("remoteconfig", ".json")
    /**
     * The promo globals are captured when the test instance is built, before any fetch changes
     * them, and tearDown restores them by index.
     */
    private val globals = listOf(MDGlobals.promoRef, MDGlobals.promoDateCC, MDGlobals.promoDateFTX)

    @Before
    fun setUp() = Stage.reset()

    @After
    fun tearDown() {
        // Remote config, MDGlobals and the custom pairs outlive the test: put them back.
        fetch("{}")
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
        MDGlobals.promoRef = globals[0] as String
        MDGlobals.promoDateCC = globals[1] as Int
        MDGlobals.promoDateFTX = globals[2] as Int
        MDGlobals.disableCryptoComExchange = 0
        MDGlobals.disableFTXExchange = 0
        MDGlobals.customPairs = ""
    }

    @Test
    fun fetchedConfigReachesPageUrlAndUpdatePrompt() {
        user()
        // The promo values and disable flags come back as the page URL's last query parameters in
        // the order pmf, pmc, pr, dcc, dff. With latest_version_fx_a at 1.40, start-up shows the
        // update alert.
        fetch("""{"latest_version_fx_a":"1.40","promo_ref":"ref=PROMO7","promo_cc":1700000100,
            |"promo_ftx":1700000200,"disable_cc":1,"disable_ftx":1}""".trimMargin())
        val main = Stage.startMain()
        val url = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.endsWith("&pmf=1700000200&pmc=1700000100&pr=ref=PROMO7&dcc=1&dff=1"))
        assertEquals("App update available", Stage.title())
        Stage.click()
        assertEquals(MDGlobals.updateAppUrl, shadowOf(main).nextStartedActivity.dataString)

        // After version 1.33 is fetched, a second start shows no new alert: the newest dialog is
        // still the same object as before.
        val prompt = Stage.dialog()
        fetch("""{"latest_version_fx_a":"1.33"}""")
        Stage.startMain()
        assertSame(prompt, Stage.dialog())
    }

    @Test
    fun pushNotificationOpensMainOnItsMarket() {
        // 86,400,000 ms is one day ahead, so the subscription is active when the alert arrives.
        val profile = user(1).apply { subscriptionExpire = Date(System.currentTimeMillis() + 86400000L) }
        MDStorage.saveUserProfile(profile)
        MDRemote.saveProfile(profile)
        // The saved exchange is oanda, yet the market MainActivity opens below comes from the
        // notification's extras.
        MDStorage.saveValue("oanda", "exchange")
        val topic = "1w.fx.110_127"
        FirebaseMessaging.getInstance().subscribeToTopic(topic)

        val service = Robolectric.buildService(MDFirebaseMessagingService::class.java).create().get()
        // The data keys become extras of the content intent, and the message's topic is added
        // under the key topic.
        service.onMessageReceived(RemoteMessage(topic, mapOf("timeframe" to "4H", "exchange" to "FX",
                "indicators" to "2_40", "pairs" to "EURUSD"), RemoteMessage.Notification("EURUSD", "CANDLE BULL")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // contentIntent is a PendingIntent; its saved intent is what tapping the notification
        // would start.
        val intent = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals(listOf("4H", "FX", "2_40", topic),
                listOf("timeframe", "exchange", "indicators", "topic").map { intent.getStringExtra(it) })

        // A second alert gets its own notification, whose intent carries its own data.
        Thread.sleep(2)
        service.onMessageReceived(RemoteMessage(topic, mapOf("timeframe" to "1D"), RemoteMessage.Notification("GBPUSD", "CANDLE BEAR")))
        assertEquals(setOf("4H", "1D"), shadowOf(manager).allNotifications
                .map { shadowOf(it.contentIntent).savedIntent.getStringExtra("timeframe") }.toSet())

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Stage.idle()
        // MainActivity lowercases the exchange and timeframe and replaces the underscore in
        // indicators with a comma: FX becomes fx, 2_40 becomes 2,40 and 4H becomes 4h.
        assertEquals(listOf("fx", "2,40", "4h"), listOf(main.model.exchange, main.model.indicators, main.model.timeInterval))
        // Opening the app from the alert unsubscribes from the alert's topic.
        assertFalse(topic in FirebaseMessaging.getInstance().subscribedTopics)

        // A FAVS group with pairs puts the lowercased pairs into MDGlobals.customPairs, sets
        // baseSymbol to favs and selects the favourites tab; tearDown clears customPairs again.
        val favs = Intent(main, MainActivity::class.java).putExtra("exchange", "fx").putExtra("topic", "coin")
                .putExtra("group", "FAVS").putExtra("pairs", "EURUSD,GBPUSD")
        val favsMain = Robolectric.buildActivity(MainActivity::class.java, favs).setup().get()
        assertEquals("favs", favsMain.model.baseSymbol)
        assertEquals("eurusd,gbpusd", MDGlobals.customPairs)
        assertEquals(R.id.radio_favs, favsMain.findViewById<RadioGroup>(R.id.radiogroup_tabs).checkedRadioButtonId)
    }

    @Test
    fun newTokenReplacesTheStoredOne() {
        val profile = user()
        // A new token replaces the one in the local profile and the fcm_token_a field, and the
        // tokens array then holds only the new token.
        Robolectric.buildService(MDFirebaseMessagingService::class.java).create().get().onNewToken("fcm-new")
        Stage.idle()
        assertEquals("fcm-new", MDStorage.retrieveUserProfile()!!.fcmToken)
        val doc = FirebaseFirestore.getInstance().collection(MDGlobals.usersCollection).document(profile.userID).get().result!!.data!!
        assertEquals("fcm-new", doc["fcm_token_a"])
        assertEquals(listOf("fcm-new"), doc["tokens"])
    }

    private fun user(status: Int = 0) = Stage.signIn(status)

    /**
     * Idling after fetchAndActivate lets activation complete before startMain reads the values.
     */
    private fun fetch(json: String) {
        config.writeText(json)
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, config.path)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        Stage.idle()
    }
}
