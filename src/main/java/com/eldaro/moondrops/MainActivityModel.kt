/*
 * Exposes the activity's persisted settings as properties backed by MDStorage. Each get and set
 * goes straight to storage, with no cached copy. When a key is absent, the value falls back to an
 * MDGlobals default or to an empty string. The data-file helpers build names from the current time
 * interval and exchange unless other values are passed. The url property packs the current
 * settings into a query string for the bundled web page.
 */
package com.eldaro.moondrops

import java.io.File

class MainActivityModel(private val activity: MainActivity) {
    /**
     * The file sits in the activity's cache directory. For example, interval "1h" and exchange
     * "abc" give "1h_abc.gz".
     */
    fun dataFile(interval: String = timeInterval, exchange: String = this.exchange): File {
        return File(activity.cacheDir, dataPath(interval, exchange))
    }

    /**
     * Same as the file name from dataPath but without the ".gz" suffix, so key and file stay
     * paired.
     */
    fun dataKey(interval: String = timeInterval, exchange: String = this.exchange): String {
        return interval + "_" + exchange
    }

    fun dataPath(interval: String = timeInterval, exchange: String = this.exchange): String {
        return interval + "_" + exchange + ".gz"
    }

    var alerts: String
        get() = MDStorage.retrieveValue("alerts") ?: ""
        set(value) = MDStorage.saveValue(value, "alerts")

    var baseSymbol: String
        get() = MDStorage.retrieveValue("base_symbol") ?: MDGlobals.defaultBaseSymbol
        set(value) = MDStorage.saveValue(value, "base_symbol")

    var coinAlerts: String
        get() = MDStorage.retrieveValue("coin_alerts") ?: ""
        set(value) = MDStorage.saveValue(value, "coin_alerts")

    var coinAlertsTotal: Int
        get() = MDStorage.retrieveIntValue("coin_alerts_total")
        set(value) = MDStorage.saveIntValue(value, "coin_alerts_total")

    var colPrefs: String
        get() = MDStorage.retrieveValue("col_prefs") ?: MDGlobals.defaultColPrefs
        set(value) = MDStorage.saveValue(value, "col_prefs")

    var darkMode: Int
        get() = MDStorage.retrieveIntValue("dark_mode", MDGlobals.defaultDarkMode)
        set(value) = MDStorage.saveIntValue(value, "dark_mode")

    /**
     * The stored value is lowercased on read, but the setter saves it unchanged, so the case is
     * normalized only when read.
     */
    var exchange: String
        get() = MDStorage.retrieveValue("exchange")?.toLowerCase() ?: MDGlobals.defaultExchange
        set(value) = MDStorage.saveValue(value, "exchange")

    var favs: String
        get() = MDStorage.retrieveValue("favs") ?: MDGlobals.defaultFavs
        set(value) = MDStorage.saveValue(value, "favs")

    var indicators: String
        get() = MDStorage.retrieveValue("indicators") ?: ""
        set(value) = MDStorage.saveValue(value, "indicators")

    var intro: Int
        get() = MDStorage.retrieveIntValue("intro")
        set(value) = MDStorage.saveIntValue(value, "intro")

    var intro2: Int
        get() = MDStorage.retrieveIntValue("intro2")
        set(value) = MDStorage.saveIntValue(value, "intro2")

    var purchaseData: String
        get() = MDStorage.retrieveValue("purchase_data") ?: ""
        set(value) = MDStorage.saveValue(value, "purchase_data")

    var timeInterval: String
        get() = MDStorage.retrieveValue("time_interval") ?: MDGlobals.defaultTimeframe
        set(value) = MDStorage.saveValue(value, "time_interval")

    val url: String
        get() {
            // Each value is appended as is, with no URL encoding.
            var path = "file:///android_asset/www/index.html?"
            // The ch and m parameters are fixed at 0 and 1. The rest follow the stored settings or
            // MDGlobals.
            path += "ch=" + 0
            path += "&ti=" + timeInterval
            path += "&dm=" + darkMode
            path += "&m=" + 1
            path += "&fb=" + baseSymbol
            path += "&ft=" + indicators
            path += "&e=" + exchange
            path += "&i=" + intro
            path += "&ii=" + intro2
            path += "&v=" + MDGlobals.appVersion
            path += "&pmf=" + MDGlobals.promoDateFTX
            path += "&pmc=" + MDGlobals.promoDateCC
            path += "&pr=" + MDGlobals.promoRef
            path += "&dcc=" + MDGlobals.disableCryptoComExchange
            path += "&dff=" + MDGlobals.disableFTXExchange
            return path
        }
}
