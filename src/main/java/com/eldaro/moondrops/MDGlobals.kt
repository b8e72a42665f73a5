/*
 * Holds app-wide constants and mutable settings in one singleton. Fixed values such as links and
 * subscription product ids sit beside var fields that other code can overwrite at runtime, such as
 * exchange flags, theme colors and remote config key names. The object does no storage of its own,
 * so any change to a var is held only in memory.
 */
package com.eldaro.moondrops

import android.graphics.Color

object MDGlobals {

    const val aesIV = "AES_IV_PLACEHOLD"
    const val aesKey = "AES_KEY_PLACEHLD"
    const val appVersion = "1.33"

    const val supportEmailUrl = "support@app.example"
    const val manageSubscriptionUrl = "https://play.google.com/store/account/subscriptions"
    const val termsUrl = "https://app.example/legal#terms"
    const val privacyUrl = "https://app.example/legal#privacy"
    const val legalsUrl = "http://app.example/legal.html"

    /**
     * These flags are Int rather than Boolean, and this object starts them at 0, so what a nonzero
     * value means is decided by the code that reads them.
     */
    var disableFTXExchange = 0
    var disableCryptoComExchange = 0
    const val defaultTimeframe = "1h";

    val defaultDarkMode = 0

    var isDarkMode = false
    const val isFX = true

    /**
     * These key names are var rather than const, so callers can repoint them before remote config
     * values are looked up.
     */
    var remoteConfigKey = "latest_version_fx_a"
    var remoteConfigPromoRefKey = "promo_ref"
    var remoteConfigDisableCCKey = "disable_cc"
    var remoteConfigDisableFTXKey = "disable_ftx"
    var remoteConfigPromoCCKey = "promo_cc"
    var remoteConfigPromoFTXKey = "promo_ftx"
    var promoRef = "ref=MOONDROPSCRO"

    var maxCoinAlerts = 30

    var promoDateFTX = 1636977600;
    var promoDateCC = 1636977600;

    var updateAppUrl = "market://details?id=com.eldaro.moondropsfx"

    var otherAppSchema = "market://details?id=com.eldaro.moondrops"
    var otherAppUrl = "com.eldaro.moondrops://"

    val defaultExchange = "fx"
    val defaultBaseSymbol = "fx"
    val defaultFavs = "eurusd,gbpusd,audusd,nzdusd,usdcad,usdchf,usdjpy,xauusd,xagusd"

    /**
     * Any code can read this field, but only code inside this object can assign it.
     */
    var defaultColPrefs = ""
        private set

    var customPairs = "";

    /**
     * themeClr and defaultThemeClr hold resource ids from R.color, while textClr holds a packed
     * ARGB color from Color, so the two kinds of value can't be swapped without resolving the
     * resource first.
     */
    var themeClr = R.color.colorBgDarkTheme
    var defaultThemeClr = R.color.colorBg
    var textClr =  Color.BLACK

    var usersCollection = "users_fx"
    var subscriptionsCollection = "subscriptions_fx"
    var alertsCollection = "alerts_fx"

    var subscriptionTag = "md_iap_fx"
    var MONTHLY_SUBSCRIPTION = "com.eldaro.iap_fx.subscription.monthly.full"
    var MONTHLY_SUBSCRIPTION2 = "com.eldaro.iap_fx.subscription.monthly.plus"
}
