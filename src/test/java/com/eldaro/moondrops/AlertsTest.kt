/*
 * Robolectric tests of the page's alert flow. Each test signs in through Stage, may seed the
 * alerts_fx document or local storage, and starts MainActivity. It then posts event 6 JSON as the
 * page would, confirms with Stage.click, and checks the subscribed topics, model fields, injected
 * scripts and the remote document. Market alerts become messaging topics. Coin alerts become
 * entries in the user's alerts_fx document under a key such as 1h_fx, and each entry carries a
 * device token.
 */
package com.eldaro.moondrops

import android.webkit.WebView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private lateinit var profile: UserProfile
    private lateinit var main: MainActivity
    private val topics get() = FirebaseMessaging.getInstance().subscribedTopics
    /**
     * A getter, because profile is only assigned in setUp.
     */
    private val alertsDoc get() = FirebaseFirestore.getInstance().collection("alerts_fx").document(profile.userID)
    /**
     * Read by these tests as interval.exchange.indicators.group.pairs: 1h, fx, indicators 2 and
     * 40, group FAVS, and pairs eurusd and gbpusd.
     */
    private val coin = "1h.fx.2_40.FAVS.eurusd,gbpusd"
    /**
     * The coin-alert list under 1h_fx, or null when the document or the key is absent.
     */
    private fun saved() = alertsDoc.get().result!!.data?.get("1h_fx")
    private fun entry(token: String, pairs: String = "eurusd,gbpusd") =
        mapOf("indicators" to "2_40", "pairs" to pairs, "group" to "FAVS", "token" to token)
    /**
     * The most recent injectMessage call recorded by Stage; last throws if there is none.
     */
    private fun lastMessage() = Stage.injected(main).last { it.getString("command") == "injectMessage" }

    @Before
    fun setUp() {
        Stage.reset()
        profile = Stage.signIn()
    }

    /**
     * Kept separate from setUp so a test can seed Firestore or storage before the activity starts
     * and reads them.
     */
    private fun start() {
        main = Stage.startMain()
        Stage.pageLoaded(main)
    }

    @Test
    fun marketAlertIsConfirmedSubscribedAndRemoved() {
        start()
        val topic = "1w.fx.45_126"
        // count is the number of indicators in the topic, here 45 and 126.
        Stage.post(main, """{"event":6,"alert":true,"topic":"$topic","count":2}""")
        assertEquals("Confirm add Market Alert?", Stage.title())
        assertEquals("1w fx: RSI BULL DIV + ICHI KIJUN X UP", Stage.message())
        Stage.click()
        assertTrue(topic in topics)
        // The model keeps alerts as one string: with a single alert it equals the topic, and
        // removing the alert leaves an empty string.
        assertEquals(topic, main.model.alerts)
        assertEquals(topic, Stage.lastInjected(main, "injectAlerts"))
        assertEquals("ALERT ADDED FOR<br>", lastMessage().getString("data"))
        Stage.post(main, """{"event":6,"alert":false,"topic":"$topic","count":2}""")
        assertEquals("Confirm remove Market Alert?", Stage.title())
        Stage.click()
        assertFalse(topic in topics)
        assertEquals("", main.model.alerts)
        assertEquals("", Stage.lastInjected(main, "injectAlerts"))
        assertEquals("ALERT REMOVED FOR<br>", lastMessage().getString("data"))
    }

    @Test
    fun alertsBreakingTheRulesAreRefused() {
        // Thirty entries from another device, each with distinct pairs, bring the account to the
        // limit even though none of them belongs to this device.
        alertsDoc.set(mapOf("1h_fx" to (1..30).map { entry("other", "p$it") }), SetOptions.merge())
        start()
        // A snapshot used to prove that none of the refused posts subscribes to anything.
        val before = topics
        fun refused(json: String, message: String) {
            Stage.post(main, json)
            assertEquals("Cannot create alert", Stage.title())
            assertTrue(Stage.message(), Stage.message()!!.startsWith(message))
        }
        val none = "No indicator selected"
        val bullBear = "Cannot use BULL and BEAR"
        // Each refusal comes before any confirmation dialog. The cases are no indicators, three
        // indicators, and a BULL/BEAR pair such as 2 with 3 or 40 with 41, for market and coin
        // topics alike.
        refused("""{"event":6,"alert":true,"topic":"1w.fx.","count":0}""", none)
        refused("""{"event":6,"alert":true,"topic":"1w.fx.2_40_27","count":3}""", "A maximum of 2 indicator")
        refused("""{"event":6,"alert":true,"topic":"1w.fx.2_3","count":2}""", bullBear)
        refused("""{"event":6,"alert":true,"topic":"1w.fx.40_41","count":2}""", bullBear)
        refused("""{"event":6,"alert":true,"group":"FAVS","topic":"1h.fx..FAVS.eurusd","count":0}""", none)
        refused("""{"event":6,"alert":true,"group":"FAVS","topic":"1h.fx.2_3.FAVS.eurusd","count":2}""", bullBear)
        assertEquals(before, topics)
        // A valid coin alert still asks for confirmation. The limit refusal appears only after the
        // click, and the stored list stays at 30.
        Stage.post(main, """{"event":6,"alert":true,"group":"FAVS","topic":"$coin","count":2}""")
        Stage.click()
        assertEquals("Cannot create alert", Stage.title())
        assertTrue(Stage.message()!!.startsWith("You have exceeded the total Coin Alerts limit of 30."))
        assertEquals(30, (saved() as List<*>).size)
        assertEquals("", main.model.coinAlerts)
    }

    @Test
    fun coinAlertIsSavedForThisDeviceAndRemoved() {
        // The entry from another device must survive both the add and the remove done on this
        // device.
        alertsDoc.set(mapOf("1h_fx" to listOf(entry("other-device"))), SetOptions.merge())
        start()
        Stage.post(main, """{"event":6,"alert":true,"group":"FAVS","topic":"$coin","count":2}""")
        assertEquals("Confirm add Coin Alert?", Stage.title())
        assertEquals("1h fx: CANDLE BULL + RSI OVERSOLD \nfor all FAVS pairs", Stage.message())
        Stage.click()
        // The new entry is appended after the existing one and carries this device's FCM token.
        assertEquals(listOf(entry("other-device"), entry(profile.fcmToken)), saved())
        assertEquals(coin, main.model.coinAlerts)
        assertEquals(coin, Stage.lastInjected(main, "injectCoinAlerts"))
        assertEquals("ALERT ADDED FOR<br>", lastMessage().getString("data"))
        Stage.post(main, """{"event":6,"alert":false,"group":"FAVS","topic":"$coin","count":2}""")
        assertEquals("Confirm remove Coin Alert?", Stage.title())
        Stage.click()
        // Removal deletes only the entry that carries this device's token.
        assertEquals(listOf(entry("other-device")), saved())
        assertEquals("", Stage.lastInjected(main, "injectCoinAlerts"))
        assertEquals("ALERT REMOVED FOR<br>", lastMessage().getString("data"))
    }

    @Test
    fun clearAllRemovesMarketTopicsAndCoinAlerts() {
        val topic = "1d.fx.27_99"
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        MDStorage.saveValue(topic, "alerts")
        MDStorage.saveValue(coin, "coin_alerts")
        MDStorage.saveValue("2,40", "indicators")
        alertsDoc.set(mapOf("1h_fx" to listOf(entry(profile.fcmToken), entry("other-device"))), SetOptions.merge())
        start()
        Stage.post(main, """{"event":6,"clearAlerts":true}""")
        assertEquals("Confirm remove ALL alerts?", Stage.title())
        Stage.click()
        assertFalse(topic in topics)
        assertEquals("", main.model.alerts)
        // Clearing deletes the whole alerts document, including the other device's entry.
        assertNull(alertsDoc.get().result!!.data)
        assertEquals("", main.model.coinAlerts)
        assertEquals("", Stage.lastInjected(main, "injectCoinAlerts"))
        val url = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The page is reloaded, and its URL carries ft with no value.
        assertTrue(url, url.contains("&ft=&"))
    }

    @Test
    fun topicIdsParseAndName() {
        // A market topic is interval.exchange.indicators. name joins the indicator labels with +,
        // and formattedName differs only in how the exchange is written.
        val market = Topic("4h.CRYPTOCOM.2_40")
        assertEquals("4h.CRYPTOCOM.2_40", market.id)
        assertEquals("4h CRYPTOCOM: CANDLE BULL + RSI OVERSOLD", market.name)
        assertEquals("4h CRYPTO.COM: CANDLE BULL + RSI OVERSOLD", market.formattedName)
        // Maps 2 to 3 and 40 to 41, the same pairs the refusal test rejects as BULL and BEAR
        // together.
        assertEquals(mapOf(2 to 3, 40 to 41), market.topicIgnoresList)
        // An id with no indicator part equals the empty constructor's topic.
        assertEquals(Topic(), Topic("4h.fx"))
        val favs = CoinAlertTopic(coin)
        assertEquals(coin, favs.id)
        assertEquals("1h fx: CANDLE BULL + RSI OVERSOLD", favs.name)
        assertEquals(mapOf(2 to 3, 40 to 41), favs.topicIgnoresList)
        // formattedName counts the pairs when there are two or more, and names the pair when there
        // is one.
        assertEquals("1h fx: CANDLE BULL \nfor 2 pairs", CoinAlertTopic("1h.fx.2.CUSTOM.eurusd,gbpusd").formattedName)
        assertEquals("1h fx: CANDLE BULL \nfor eurusd", CoinAlertTopic("1h.fx.2.CUSTOM.eurusd").formattedName)
        assertEquals(CoinAlertTopic(), CoinAlertTopic("1h.fx.2"))
    }
}
