/*
 * Robolectric tests of MainActivity's page bridge. Data files are served as gzip through Stage,
 * and close dates are written to the data collection so the activity's listeners react. Page
 * events are posted as JSON carrying an event number. The checks cover the loaded URL, the scripts
 * injected back into the page, model fields and storage, and when a cached data file is reused
 * instead of downloaded.
 */
package com.eldaro.moondrops

import android.content.Intent
import android.webkit.WebView
import android.widget.RadioButton
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * One header and one row. After serving and reading back, the page must receive exactly this
     * text.
     */
    private val csv = "pair,price,change,indicators\neurusd,1.0842,0.12,2 40\n"
    /**
     * Epoch seconds, the unit used for the close dates.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        Stage.reset()
        Stage.signIn()
    }

    /**
     * Writes date_close to data/key, for example 1h_fx, then idles so the activity's listener
     * runs.
     */
    private fun closeDate(key: String, seconds: Long) {
        FirebaseFirestore.getInstance().collection("data").document(key)
            .set(mapOf("date_close" to Timestamp(seconds, 0)), SetOptions.merge())
        Stage.idle()
    }

    @Test
    fun pageGetsSettingsStateAndDecryptedData() {
        MDStorage.saveValue("1d.fx.27_99", "alerts")
        MDStorage.saveValue("1h.fx.2_40.FAVS.eurusd", "coin_alerts")
        MDStorage.saveValue("eurusd,usdjpy", "favs")
        MDStorage.saveValue("price", "col_prefs")
        Stage.serveData("1h_fx.gz", csv)
        val intervals = MainActivity.timeIntervals
        // Each interval gets a distinct close date, now minus its index, so the map comparison
        // shows which date went to which interval.
        intervals.forEachIndexed { i, interval -> closeDate("${interval}_fx", now - i) }
        val main = Stage.startMain()
        assertEquals(intervals.withIndex().associate { (i, it) -> it to "${now - i}" }, main.latestCloseDates)
        Stage.pageLoaded(main)
        val url = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The page opens with ti set to 1h.
        assertTrue(url, url.startsWith("file:///android_asset/www/index.html?ch=0&ti=1h"))
        assertEquals("1d.fx.27_99", Stage.lastInjected(main, "injectAlerts"))
        assertEquals("1h.fx.2_40.FAVS.eurusd", Stage.lastInjected(main, "injectCoinAlerts"))
        // injectSub receives the subscription status as text, here 0.
        assertEquals("0", Stage.lastInjected(main, "injectSub"))
        assertEquals("eurusd,usdjpy", Stage.lastInjected(main, "injectFavs"))
        // With no saved base, the filter is fx.
        assertEquals("fx", Stage.lastInjected(main, "injectFilter"))
        assertEquals("price", Stage.lastInjected(main, "injectColumns"))
        assertEquals(csv, Stage.lastInjected(main, "injectData"))
        // a newer close date on the shown interval downloads the new file
        val newer = csv + "gbpusd,1.2650,-0.30,41\n"
        Stage.serveData("1h_fx.gz", newer)
        closeDate("1h_fx", now + 60)
        // Lets the download triggered by the newer date finish before checking.
        Stage.awaitDownloads()
        assertEquals(newer, Stage.lastInjected(main, "injectData"))
        // The new close date is stored per interval for later cache checks.
        assertEquals("${now + 60}", MDStorage.retrieveValue("date_close_1h"))
    }

    @Test
    fun timeIntervalEventLoadsThatIntervalsData() {
        val csv4h = csv.replace("1.0842", "1.0901")
        Stage.serveData("4h_fx.gz", csv4h)
        closeDate("4h_fx", now)
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        Stage.post(main, """{"event":1,"timeInterval":"4h"}""")
        assertEquals("4h", main.model.timeInterval)
        assertEquals(csv4h, Stage.lastInjected(main, "injectData"))
        Stage.post(main, """{"event":1,"timeInterval":"1d"}""")
        // No 1d file is served, so the download fails with an alert and the page keeps the 4h
        // data.
        assertEquals("Error downloading data", Stage.title())
        assertEquals(csv4h, Stage.lastInjected(main, "injectData"))
    }

    /** Each interval: a cached file and a served one; the page gets the cached CSV only when the cache is valid. */
    @Test
    fun cacheIsUsedOnlyForAKnownFreshCloseDateWhileTheMarketIsOpen() {
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        // Sets the remote close date when one is given and stores the saved date. It places the
        // file served as cached into the model's data file, then serves a different file, switches
        // to the interval and returns what the page received.
        fun load(interval: String, close: Long?, saved: String): String? {
            close?.let { closeDate("${interval}_fx", it) }
            MDStorage.saveValue(saved, "date_close_$interval")
            Stage.serveData("${interval}_fx.gz", "cached")
            File(Stage.storageDir, "${interval}_fx.gz").copyTo(main.model.dataFile(interval), true)
            Stage.serveData("${interval}_fx.gz", "downloaded")
            Stage.post(main, """{"event":1,"timeInterval":"$interval"}""")
            return Stage.lastInjected(main, "injectData")
        }
        // With no saved close date, the data is always downloaded.
        assertEquals("downloaded", load("1d", null, ""))
        // A saved date older than the remote one is stale, so the data is downloaded.
        assertEquals("downloaded", load("4h", now, "${now - 3600}"))
        // A saved date that matches but is eight days old is not fresh, so the data is downloaded.
        assertEquals("downloaded", load("1w", now - 8 * 86400, "${now - 8 * 86400}"))
        // The expected result depends on the UTC time 15 minutes ago. The market counts as closed
        // all Saturday, on Sunday before 21:00 and on Friday after 21:00. For example, Friday
        // 22:10 becomes 21:55, whose hour is 21, so it still counts as open.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.add(Calendar.MINUTE, -15)
        val day = c.get(Calendar.DAY_OF_WEEK)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val open = !(day == Calendar.SATURDAY || (day == Calendar.SUNDAY && hour < 21) || (day == Calendar.FRIDAY && hour > 21))
        assertEquals(if (open) "cached" else "downloaded", load("15m", now, "$now"))
    }

    @Test
    fun pageSettingsAreStoredAndActedOn() {
        // The intro flags start at 1 so that event 7 can be seen setting them to 0.
        MDStorage.saveIntValue(1, "intro")
        MDStorage.saveIntValue(1, "intro2")
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        // Events 2, 3, 5, 7 and 9 set, in turn, the indicators, base symbol, favs, intro state,
        // and column and dark-mode preferences.
        Stage.post(main, """{"event":2,"indicators":[2,40]}""")
        Stage.post(main, """{"event":3,"base":"favs"}""")
        Stage.post(main, """{"event":5,"favs":"eurusd,usdjpy","pair":"usdjpy","saved":1}""")
        Stage.post(main, """{"event":7,"complete":true,"favs":true}""")
        Stage.post(main, """{"event":9,"columns":"price,change","dark":true}""")
        assertEquals("2,40", main.model.indicators)
        assertEquals("favs", main.model.baseSymbol)
        // Choosing the favs base also checks the favs tab.
        assertEquals(R.id.radio_favs, main.findViewById<android.widget.RadioGroup>(R.id.radiogroup_tabs).checkedRadioButtonId)
        assertEquals("eurusd,usdjpy", main.model.favs)
        assertEquals(0, main.model.intro)
        assertEquals(0, main.model.intro2)
        assertEquals("price,change", main.model.colPrefs)
        assertEquals(1, main.model.darkMode)
        // Dark mode changes the shared theme color and swaps the icon drawables.
        assertEquals(R.color.colorBgDarkTheme, MDGlobals.themeClr)
        assertEquals(R.drawable.ic_dollar_circle_darkmode, shadowOf(main.findViewById<RadioButton>(R.id.radio_usd).foreground).createdFromResId)
        assertEquals(R.drawable.ic_menu_bars_darkmode, shadowOf(main.findViewById<android.view.View>(R.id.btn_menu).foreground).createdFromResId)
        // Event 8 opens the url in an ACTION_VIEW activity.
        Stage.post(main, """{"event":8,"url":"https://app.example/legal.html"}""")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.example/legal.html", intent.dataString)
        // Event -1 shows the page's own error as an alert with its title and message.
        Stage.post(main, """{"event":-1,"error":"There are no FAVS pairs to alert on.","title":"Cannot create alert"}""")
        assertEquals("Cannot create alert", Stage.title())
        assertEquals("There are no FAVS pairs to alert on.", Stage.message())
    }

    @Test
    fun exchangeChangeResetsCacheDatesAndListeners() {
        closeDate("4h_fx", now)
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        MDStorage.saveValue("$now", "date_close_4h")
        // Changing the exchange clears stored and in-memory close dates and moves the listeners.
        // After that, writes to 4h_fx are ignored and 4h_xx is followed.
        Stage.post(main, """{"event":4,"exchange":"xx"}""")
        assertEquals("xx", main.model.exchange)
        assertEquals("", MDStorage.retrieveValue("date_close_4h"))
        assertEquals("", main.latestCloseDates["4h"])
        closeDate("4h_fx", now + 60)
        assertEquals("", main.latestCloseDates["4h"])
        closeDate("4h_xx", now + 120)
        assertEquals("${now + 120}", main.latestCloseDates["4h"])
    }

    @Test
    fun tabsFilterThePageAndLongPressSavesOrClearsFavs() {
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        val usd = main.findViewById<RadioButton>(R.id.radio_usd)
        val favs = main.findViewById<RadioButton>(R.id.radio_favs)
        // A click filters the page. A long press asks to clear FAVS on the favs tab, or to save
        // all on the usd tab.
        favs.performClick()
        assertEquals("favs", Stage.lastInjected(main, "injectFilter"))
        usd.performClick()
        assertEquals("fx", Stage.lastInjected(main, "injectFilter"))
        favs.performLongClick()
        assertEquals("Remove all FAVS?", Stage.title())
        Stage.click()
        assertEquals("", main.model.favs)
        assertEquals("", Stage.lastInjected(main, "injectFavs"))
        usd.performLongClick()
        assertEquals("Save all to FAVS?", Stage.title())
        Stage.click()
        // Confirming on the usd tab injects saveFavs with FX.
        assertEquals("FX", Stage.lastInjected(main, "saveFavs"))
    }
}
