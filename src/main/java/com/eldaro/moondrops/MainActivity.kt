/*
 * Hosts a WebView page that shows market data and turns what the page does into native actions:
 * subscription checks, alerts, favourites, tabs and menus. Firestore listeners report the latest
 * close time for each interval. checkDownloadCache compares it with the cached file, and the data
 * file is either downloaded or read, un-gzipped, decrypted and pushed to the page. The page talks
 * back through handleJsMessage, and native code replies through injectJs. Subscription state is
 * kept in step between the local profile, Play billing receipts and remote records, and an expired
 * subscription clears every alert. Listeners are added in onStart and removed in onStop and
 * onDestroy.
 */
package com.eldaro.moondrops

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RadioGroup

import androidx.core.content.ContextCompat

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.okButton
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.yesButton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the WebView bridge, the Firestore data listeners, billing and the alert bookkeeping for the
 * main screen. Persistent settings live in `model`, and short-lived UI and download state lives in
 * the fields below.
 */
class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * Constants shared by every instance.
     */
    companion object {
        const val REQ_MENU = 13175
        /**
         * The five candle intervals, in the order used to register one Firestore listener each.
         * Every value must have a case in getMinutesTimeInterval and resetModelsCache.
         */
        val timeIntervals = arrayOf("15m",
                "1h",
                "4h",
                "1d",
                "1w"
        )
        /**
         * The page-side message handler script, built once on first use from
         * messageHandlerJsScript and evaluated again after every page load.
         */
        val injectMessageHandlerJs by lazy(messageHandlerJsScript)
    }

    val TAG = MainActivity::class.java.simpleName

    /**
     * Created in the init block, so it is usable before onCreate and in every later callback.
     */
    lateinit var model: MainActivityModel
    /**
     * Assigned in initBilling during onCreate. onStart, onDestroy and the purchase paths all read
     * it, so onCreate must have run first.
     */
    lateinit var billing: BillingManager
    /**
     * Set when the premium menu has to query product details before it can show the dialog.
     */
    var billingWaitingInitResponse = false

    /**
     * Interval to latest close time in epoch seconds, kept as a string. An empty string means
     * unknown and always forces a download in checkDownloadCache.
     */
    val latestCloseDates = HashMap<String, String>()
    /**
     * True only once the current page has finished loading. Injections before that point would
     * reach a page that is not ready.
     */
    var webViewReady = false
    /**
     * Together with isDownloadingKey, this stops a second request for the same storage path while
     * one is already in flight. A request for a different path still goes ahead.
     */
    var isDownloading = false
    private var isDownloadingKey = ""
    /**
     * True once the file for the current interval is on disk and matches the latest close date.
     * onPageFinished uses it to decide whether to populate the page right away.
     */
    var dataReady = false
    /**
     * The open premium dialog, if any. Billing callbacks use it to toggle the progress and
     * purchase-button states, and it is cleared when the dialog is dismissed.
     */
    var premiumDialogRef: PremiumDialog? = null
    /**
     * One registration per interval. It is empty when no listeners are active, which lets
     * addAllDBListeners skip registering twice.
     */
    private var dbListeners = ArrayList<ListenerRegistration>()
    /**
     * Reset in each onStart. A coin alert added after that first re-reads the remote alert list so
     * the limit check uses current counts.
     */
    var hasLoadedCustomAlerts = false

    init {
        model = MainActivityModel(this)
    }

    /**
     * Restores the cached close dates before anything can compare against them. It then handles
     * notification extras for subscribers, starts remote config, billing and the subscription
     * check, and wires the tabs and the menu. The page is loaded last, so its load callback sees
     * all of this state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "\n\nMAINACTIVITY onCreate intro:" + model.intro)
        Log.d(TAG, this.javaClass.`package`?.name.toString())
        Log.d(TAG, "MONTHLY_SUBSCRIPTION: true, " + MDGlobals.MONTHLY_SUBSCRIPTION)
        updateThemeColors()
        // The cached close dates are seeded from storage, so checkDownloadCache can treat an
        // already downloaded file as fresh until a Firestore update changes the value.
        latestCloseDates.put("15m", MDStorage.retrieveValue("date_close_15m") ?: "")
        latestCloseDates.put("1h", MDStorage.retrieveValue("date_close_1h") ?: "")
        latestCloseDates.put("4h", MDStorage.retrieveValue("date_close_4h") ?: "")
        latestCloseDates.put("1d", MDStorage.retrieveValue("date_close_1d") ?: "")
        latestCloseDates.put("1w", MDStorage.retrieveValue("date_close_1w") ?: "")
        // A stored user profile is a precondition here. The `!!` throws if none has been saved.
        val userProfile = MDStorage.retrieveUserProfile()!!
        // Notification extras (exchange, interval, group) are applied only for users with an
        // active subscription.
        if (userProfile.subscriptionStatus > 0) {
            checkNotificationsData()
        }
        if((userProfile.userID.isNotEmpty() && model.intro == 1)){
            Log.d(TAG, "Setting analytics user id: "+ userProfile.userID)
            setUserId(userProfile.userID)
        }
        setupRemoteConfig()
        initBilling()
        checkRemoteSubscriptionStatus()
        initWebView()
        // The logout label is chosen when the menu opens, so it reflects the profile at that
        // moment: anonymous users see SIGN UP.
        btn_menu.setOnClickListener {
            val menu = MenuDialog(this, ::onMenuAction)
            menu.show()
            val userProfile2 = MDStorage.retrieveUserProfile()!!
            menu.setLogoutText(if (userProfile2.isAnon) "SIGN UP" else "LOG OUT")
        }
        // Maps a stored base symbol to a tab: "fx", "usd" and "usdt" all select the USD tab, and
        // "custom" selects none. Unknown values leave the group unchanged.
        fun setupRadioBtn(sym:String){
            when (sym) {
                "custom" -> radiogroup_tabs.clearCheck()
                "fx" -> radiogroup_tabs.check(R.id.radio_usd)
                "btc" -> radiogroup_tabs.check(R.id.radio_btc)
                "usd" -> radiogroup_tabs.check(R.id.radio_usd)
                "favs" -> radiogroup_tabs.check(R.id.radio_favs)
                "usdt" -> radiogroup_tabs.check(R.id.radio_usd)
            }
        }
        // A long press selects the tab and then offers to bulk-save its pairs, or to clear FAVS.
        // It returns true so the normal click does not also fire.
        radio_btc.setOnLongClickListener {
            onTabLongPressed(R.id.radio_btc)
            true
        }
        radio_usd.setOnLongClickListener {
            onTabLongPressed(R.id.radio_usd)
            true
        }
        radio_favs.setOnLongClickListener {
            onTabLongPressed(R.id.radio_favs)
            true
        }
        // The tab matching the persisted base symbol is checked before the click listeners are
        // attached.
        setupRadioBtn(model.baseSymbol)
        radio_btc.setOnClickListener {
            onTabChanged(radiogroup_tabs, R.id.radio_btc)
        }
        radio_usd.setOnClickListener {
            onTabChanged(radiogroup_tabs, R.id.radio_usd)
        }
        radio_favs.setOnClickListener {
            onTabChanged(radiogroup_tabs, R.id.radio_favs)
        }
        // The BTC button is taken out of the tab group, while its listeners stay attached to the
        // view.
        radiogroup_tabs.removeView(radio_btc)
        // The cache is cleared and the page is loaded without cache (see initWebView), so each
        // launch gets a fresh page.
        webView.clearCache(true);
        reloadWebview()
    }

    /**
     * Sets up the WebView and its load callback. Each time a page finishes loading, the callback
     * pushes the full app state into it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webViewReady = false
        val webSettings = webView.getSettings()
        webSettings.javaScriptEnabled = true
        // File access stays enabled, but file URLs may not read other files or other origins.
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowFileAccessFromFileURLs(false)
        webSettings.setAllowUniversalAccessFromFileURLs(false)
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false)
        // Exposes this activity's @JavascriptInterface methods (handleJsMessage) to page scripts
        // as androidBridge.
        webView.addJavascriptInterface(this, "androidBridge")
        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : WebViewClient() {
            // Runs after every load or reload. It marks the page ready, installs the message
            // handler, then injects alerts, coin alerts, subscription status, favourites, filter
            // and columns in that order. Last, it loads the interval data if Firestore has already
            // confirmed it.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webViewReady = true
                Log.d(TAG, "")
                webView?.evaluateJavascript(injectMessageHandlerJs, null)
                val userProfile = MDStorage.retrieveUserProfile()!!
                injectJsCommand("injectAlerts", model.alerts)
                injectJsCommand("injectCoinAlerts", model.coinAlerts)
                injectJsCommand("injectSub", userProfile.subscriptionStatus.toString())
                injectJsCommand("injectFavs", model.favs)
                // A "custom" filter with no custom pairs would show nothing, so the default base
                // symbol and the USD tab are used instead.
                if(MDGlobals.customPairs.isEmpty() && model.baseSymbol == "custom") {
                    Log.d(TAG, "EMPTY Custom pairs  - switching base filter to USD")
                    model.baseSymbol = MDGlobals.defaultBaseSymbol
                    radiogroup_tabs.check(R.id.radio_usd)
                }
                if(model.baseSymbol == "custom" || model.baseSymbol == "favs") {
                    Log.d(TAG, "Custom pairs:"+ MDGlobals.customPairs +" for: "+ model.baseSymbol)
                    injectJsCommand("injectCustomPairs", MDGlobals.customPairs)
                }
                injectJsCommand("injectFilter", model.baseSymbol)
                injectJsCommand("injectColumns", model.colPrefs)
                // If the data is not ready yet, onFirestoreUpdate populates the page once the
                // listener reports, because webViewReady is now true.
                if(dataReady){
                    onTimeIntervalChanged(model.timeInterval)
                } else {
                    Log.d(TAG, "Webview ready but firebase data is NOT ready")
                }
            }
        }
    }

    /**
     * Serialises the pairs into one JSON object and calls the page's injectJS with it. JSONObject
     * escapes the values, so arbitrary CSV or text can be passed. For example,
     * injectJsCommand("injectFilter", "fx") produces
     * injectJS({"command":"injectFilter","data":"fx","info":""}); and the key order may vary.
     */
    private fun injectJs(vararg args: Pair<String, String>) {
        val js = "injectJS(" + JSONObject(args.toMap()) + ");"
        webView.evaluateJavascript(js, null)
    }

    fun injectJsCommand(command: String, data: String, info: String = "") {
        injectJs("command" to command, "data" to data, "info" to info)
    }

    /**
     * Sends the decrypted data text to the page under the injectData command.
     */
    private fun injectJsData(csv: String) {
        injectJs("command" to "injectData", "data" to csv)
    }

    /**
     * Shows a toast-style message in the page. highlight is shown with msg, and icon names a
     * page-side icon such as icon-check.
     */
    private fun injectJsMessage(msg: String = "", highlight: String = "", icon: String = "", info: String = "") {
        injectJs("command" to "injectMessage", "data" to msg, "info" to info, "highlight" to highlight, "icon" to icon)
    }

    /**
     * Downloads the data file for the current exchange and interval from Firebase Storage. The
     * defaults come from the model when the call is made. The completion listener is given the
     * exchange, interval and file captured now, so later model changes do not affect this
     * download.
     */
    private fun downloadDataFile(path: String = model.dataPath(), file: File = model.dataFile(), interval: String = model.timeInterval, exchange:String = model.exchange){
        Log.d(TAG, "downloadDataFile: "+ path)
        if(isDownloading){
            Log.d(TAG, "ALREADY DOWNLOADING")
            // Only a repeat of the same path is dropped. Switching interval during a download
            // starts a second request.
            if(isDownloadingKey == path){
                Log.d(TAG, "Currently downloading the same file: "+ path + " - should ignore / return")
                return
            }
        }
        // The data is marked not ready until the listener handles the new file. A page reload in
        // between will not populate from a stale file.
        dataReady = false
        isDownloading = true
        isDownloadingKey = path
        // Caps the storage retry window at 12 seconds before the task reports failure.
        MDRemote.fbStorage.storage.setMaxDownloadRetryTimeMillis(12000)
        MDRemote.fbStorage.child(path).getFile(file)
                .addOnCompleteListener(DownloadDataFileListener(this, exchange, interval, file))
    }

    /**
     * Returns true only when the local file can be used as is. That requires four things: a known
     * latest close date for the interval, an existing data file, a stored close date equal to the
     * latest one, and a market that is open and not past one interval since the latest close. For
     * example, with "1h" at 10:00 and a latest close at 08:30, the cutoff is 09:00, which is later
     * than 08:30, so the result is expired and a download follows.
     */
    private fun checkDownloadCache(interval: String): Boolean {
        val cacheDate = MDStorage.retrieveValue("date_close_$interval")
        val datekey = latestCloseDates.get(interval)
        val validDateKey = datekey != ""
        val exists = validDateKey && model.dataFile().exists()
        // This also holds when both dates are null or empty. The `exists` check, which requires a
        // non-empty date key, is what rejects that case.
        val cached = cacheDate == datekey
        Log.d(TAG, "checkDownloadCache: "+ interval +" and datekey "+ datekey +" saveddate "+ cacheDate +" valid "+ exists +" cached "+ cached)
        var expired = false
        var marketOpen = true
        if(cached && exists){
            // The stored values are epoch seconds. `cached && exists` guarantees both are
            // non-empty, but a non-numeric value would throw in toLong.
            val dateLatest = Timestamp(datekey!!.toLong(), 0).toDate()
            val dateSaved = Timestamp(cacheDate!!.toLong(), 0).toDate()
            val c = Calendar.getInstance()
            c.time = Date()
            // Moves the calendar back by one interval length. The market check below uses this
            // shifted time too, not the current time.
            c.add(Calendar.MINUTE, -getMinutesTimeInterval(interval)) // eg. 15, 60, 240, 1440, 10080
            val dateAdded = c.time
            expired = dateAdded > dateLatest
            if(expired){
                System.out.print("EXPIRED BUT CACHED NEED DATA!!!")
            }
            // Checking market status in UTC
            c.timeZone = TimeZone.getTimeZone("UTC")
            val dayOfWeek = c.get(Calendar.DAY_OF_WEEK)
            val hour = c.get(Calendar.HOUR_OF_DAY)
            marketOpen = !((dayOfWeek == Calendar.SATURDAY)
                    || (dayOfWeek == Calendar.SUNDAY && hour < 21)
                    || (dayOfWeek == Calendar.FRIDAY && hour > 21))
            Log.d(TAG, "Checking market open: day "+ dayOfWeek +", hour: "+ hour +", open: "+ marketOpen)
            Log.d(TAG, "Dates are cached, checking expiry, dateLatest: "+ dateLatest +" dateSaved: "+ dateSaved +" dateAdded: "+ dateAdded )
        }
        return exists && cached && marketOpen && !expired
    }

    /**
     * Shows a plain one-button alert with the given message and title.
     */
    private fun onErrorChanged(error: String, title: String) {
        alert(error, title) { okButton { } }.show()
    }

    /**
     * Stores the exchange and logs the selection. Only an actual change clears the cached close
     * dates and re-registers the listeners, because the listened document ids come from
     * model.dataKey, which depends on the exchange.
     */
    private fun onExchangeChanged(exchange: String) {
        val didSwapExchanges = exchange != model.exchange;
        model.exchange = exchange
        Log.d(TAG, "onExchangeChanged: " + exchange+", did swap: "+ didSwapExchanges)
        logEvent("select_item", "content_type" to "exchange", "item_id" to exchange)
        // reset data listeners when change exchange
        if(didSwapExchanges){
            Log.d(TAG, "Swapped exchange to "+ exchange)
            resetModelsCache()
            removeAllDBListeners()
            addAllDBListeners()
        }
    }

    /**
     * Applies the extras of the launching intent, which holds the payload of a tapped push
     * notification. These can switch the exchange, the indicators, the interval and the tab or
     * group. It also handles a topic that is not a stored alert.
     */
    private fun checkNotificationsData() {
        Log.d(TAG, "checking notifications...");
        val bundle = intent.getExtras()
        if(bundle != null){
            Log.d(TAG, "HAS NOTIFICATION DATA: intent extras {$bundle.extras?.toString()}")
            if(bundle.containsKey("exchange")){
                val exchange = bundle.get("exchange").toString().toLowerCase()
                onExchangeChanged(exchange)
                Log.d(TAG, "exchange: "+ exchange)
            }
            if(bundle.containsKey("indicators")){
                // Indicators arrive as integers joined by underscores, for example "3_7_12"
                // becomes [3,7,12]. Every part must parse as an integer.
                val indicators = bundle.get("indicators").toString().split('_').map { it.toInt() };
                val indicatorsJson = JSONArray(indicators)
                Log.d(TAG, "indicators json: "+ indicatorsJson.toString())
                onIndicatorsChanged(indicatorsJson)
            }
            if(bundle.containsKey("timeframe")){
                val timeframe = bundle.get("timeframe").toString().toLowerCase();
                model.timeInterval = timeframe
                // When called from onCreate the page is not loaded yet, so only the model is
                // updated. onPageFinished then applies the interval.
                if (webViewReady) {
                    onTimeIntervalChanged(timeframe)
                }
                Log.d(TAG, "timeframe: "+ timeframe)
            }
            // Topic handling needs an exchange extra too. With a group, the matching tab and the
            // custom pairs are selected. Without one, the topic counts as a market alert.
            if(bundle.containsKey("topic") && bundle.containsKey("exchange")) {
                val topic = bundle.get("topic").toString()
                Log.d(TAG, "topic: "+ topic)
                if(bundle.containsKey("group")){
                    val group = bundle.get("group").toString().toLowerCase();
                    Log.d(TAG, "Coin alert detected for GROUP: " + group)
                    var pairs = "";
                    if(bundle.containsKey("pairs")) {
                        pairs = bundle.get("pairs").toString();
                        pairs = pairs.toLowerCase();
                        Log.d(TAG, "pairs (no space _ lowercase): " + pairs);
                    }
                    // "usd", "btc" and "usdt" clear the custom pairs and select a tab. "custom"
                    // and "favs" keep the pairs from the payload. An unknown group changes
                    // nothing.
                    when (group) {
                        "usd" -> {
                            model.baseSymbol = ""
                            onTabChanged(radiogroup_tabs, R.id.radio_usd)
                            radiogroup_tabs.check(R.id.radio_usd)
                            MDGlobals.customPairs = ""
                        }
                        "btc" -> {
                            model.baseSymbol = ""
                            onTabChanged(radiogroup_tabs, R.id.radio_btc)
                            radiogroup_tabs.check(R.id.radio_btc)
                            MDGlobals.customPairs = ""
                        }
                        "custom" -> {
                            Log.d(TAG, "custom - disabble all radio bbutton")
                            model.baseSymbol = "custom"
                            radiogroup_tabs.clearCheck();
                            MDGlobals.customPairs = pairs
                        }
                        "usdt" -> {
                            model.baseSymbol = ""
                            onTabChanged(radiogroup_tabs, R.id.radio_usd)
                            radiogroup_tabs.check(R.id.radio_usd)
                            MDGlobals.customPairs = ""
                        }
                        "favs" -> {
                            model.baseSymbol = "favs"
                            onTabChanged(radiogroup_tabs, R.id.radio_favs)
                            radiogroup_tabs.check(R.id.radio_favs)
                            MDGlobals.customPairs = pairs
                        }
                    }
                } else if (!model.alerts.contains(topic, true)){
                    // NOT GROUP so must be anomoly alert, FORCE UNSUB if not stored alert
                    Log.d(TAG, "Anomoly topic alert detected for: " + topic + ", unsubscribe from topic, forcing unsubscribe");
                    val anomolyTopic = Topic(topic)
                    unsubscribeFromTopic(anomolyTopic, anomolyTopic.name)
                }
            }
        }
    }

    /**
     * Reads the remote user document to check the subscription, at most once every 72 hours. For
     * example, a check 50 hours ago returns early, and one 80 hours ago runs again. The timestamp
     * is saved before the request, so a failed request still waits the full interval.
     */
    private fun checkRemoteSubscriptionStatus() {
        val lastCheck = MDStorage.retrieveSecureLongValue("checkRemoteSubscriptionStatus")
        if (lastCheck > -1) {
            val hoursSinceCheck = TimeUnit.MILLISECONDS.toHours(Date().time - lastCheck)
            Log.d(TAG, "Retrieved date diff " + hoursSinceCheck)
            if (hoursSinceCheck < 72) {
                return
            }
        }
        MDStorage.saveSecureLongValue(Date().time, "checkRemoteSubscriptionStatus")
        Log.d(TAG, "Alt. Remote checking subscription status")
        val userProfile = MDStorage.retrieveUserProfile()
        // Runs only when the local profile says the user is subscribed, so this path can only
        // downgrade a user, never grant access.
        if (userProfile != null && userProfile.subscriptionStatus >= 1) {
            Log.d(TAG, "Loading remote user data if LOCAL subscribed " + userProfile.subscriptionStatus)
            val docRef: DocumentReference = MDRemote.fbFirestore.collection(MDGlobals.usersCollection).document(userProfile.userID)
            docRef.get().addOnSuccessListener { snapshot ->
                if (snapshot != null) {
                    val subExpire = snapshot.data?.get("subscription_expire_a") as? Timestamp
                    // The document must contain a numeric subscription_status_a field, or the `!!`
                    // and the cast throw inside the success callback.
                    val status = (snapshot.data?.get("subscription_status_a")!! as Long).toInt()
                    Log.d(TAG, "retrieveProfile: updated status is " + status + ", date: " + subExpire?.toDate() + ", previous status: " + userProfile.subscriptionStatus)
                    // The user is expired only when the remote status differs from the local one
                    // and a remote expiry date exists.
                    if (status != userProfile.subscriptionStatus && subExpire != null) {
                        expireUser(userProfile, subExpire.toDate())
                    }
                } else {
                    Log.d(TAG, "retrieveProfile: No such document")
                }
            }.addOnFailureListener { exception ->
                Log.d(TAG, "retrieveProfile: get failed with ", exception)
            }
        }
    }

    /**
     * Decides whether a locally active subscription is still valid. The expiry date comes from the
     * secure store if one was saved, and otherwise from the profile. Once that date has passed,
     * the saved purchase receipt is re-validated on the server, and the outcome is recorded in
     * statusDate.
     */
    private fun checkSubscriptionIAP(){
        val userProfile = MDStorage.retrieveUserProfile()!!
        Log.d(TAG, "Checking subscription IAP status "+ userProfile.subscriptionStatus +" and date "+ userProfile.subscriptionExpire +", local date "+ Date())
        // get a backed up encrypted date saved to prevent cracking users subscription date on local devices
        var expireSec = userProfile.subscriptionExpire;
        val retrievedDateLong = MDStorage.retrieveSecureLongValue("webSubscriptionExpire")
        if (retrievedDateLong > -1) {
            expireSec = Date(retrievedDateLong);
            Log.d(TAG, "Expire date read from secure "+ expireSec)
        }
        // A result of zero or less means now is on or before the expiry, so nothing else happens.
        val dateExpired = Date().compareTo(expireSec);
        Log.d(TAG, "a. Subscription status valid "+ userProfile.subscriptionStatus +". expireSec: "+ expireSec +", now: "+ Date());
        if(dateExpired <= 0){
            Log.d(TAG, "b. Subscription expiration valid");
        } else {
            Log.d(TAG, "Subscription might be EXPIRED, need to verifyReceipt");
            val purchaseData = model.purchaseData
            if(!purchaseData.isNullOrEmpty()){
                val json = JSONObject(purchaseData)
                billing.validateReceipt(json, userProfile.userID) {
                    // -1 means no response or no expiration in it, 0 means the server reports the
                    // receipt expired, and 1 means it is still active.
                    var statusDate = -1;
                    if(it != null){
                        val json = JSONObject(it.body)
                        Log.d(TAG, "Auto validation complete validateReceipt response " + it.statusCode  + " to json "+ json)
                        if(json.has("expiration")){
                            val expire = json.getLong("expiration")
                            val dateExpire = Date(expire)
                            if(json.getBoolean("expired")){
                                expireUser(userProfile, dateExpire)
                                MDRemote.saveProfile(userProfile)
                                statusDate = 0;
                            } else {
                                Log.d(TAG, "Dates are OK, need to adjust local date to match receipt")
                                // The receipt's expiry replaces the local and secure dates. Status
                                // is 1, or 2 when the product is MONTHLY_SUBSCRIPTION2.
                                userProfile.subscriptionExpire = dateExpire
                                MDStorage.saveSecureLongValue(userProfile.subscriptionExpire.time, "webSubscriptionExpire") // forces local date to be reset by receipt date
                                userProfile.subscriptionStatus = 1;
                                if(json.has("product") && json.getString("product") == MDGlobals.MONTHLY_SUBSCRIPTION2){
                                    userProfile.subscriptionStatus = 2;
                                }
                                MDStorage.saveUserProfile(userProfile)
                                MDRemote.saveProfile(userProfile)
                                statusDate = 1;
                            }
                        }
                    }
                    // When the receipt is expired or could not be checked, the remote web
                    // subscription record is checked next. A failed request (-1) is the only case
                    // where that check may force the local expiry.
                    if(statusDate == 0 || statusDate == -1){
                        // query server for last sub data available
                        val isRequestError = statusDate == -1;
                        checkRemoteWebSubscriptionStatusExpired(userProfile, isRequestError)
                    }
                }
            } else {
                Log.d(TAG, "No purchase data to validate here- force sub status to 0")
                // Without receipt data there is nothing to validate, so the subscription is
                // expired locally and the profile is saved remotely.
                expireUser(userProfile, expireSec)
                MDRemote.saveProfile(userProfile)
                alert( "Renew your subscription by selecting 'PREMIUM' in settings. Alerts will no longer be available.", "Subscription expired", subscriptionExpiredDialog(userProfile)).show()
            }
        }
    }

    /**
     * Checks the user's remote subscription record. If it is still marked active but its expiry
     * has passed, it is rewritten with status 0. With forceExpire, a still-active local profile is
     * also expired. A null record or one still in date leaves everything unchanged.
     */
    fun checkRemoteWebSubscriptionStatusExpired(userProfile: UserProfile, forceExpire: Boolean = false){
        MDRemote.retrieveSubscriptions(userProfile.userID) {
            if(it !== null){
                Log.d(TAG, "Check expired web user: Retrieved remote user subscription " + it)
                if (it.status >= 1 && Date().compareTo(it.expire) > 0) {
                    Log.d(TAG, "Remote web subscription expired: " + it.expire)
                    // expired dates valid, subscription inactive
                    it.status = 0 // makes sure remote db is changed to match expired status
                    MDRemote.saveSubscriptions(it, userProfile.userID)
                    if(forceExpire && userProfile.subscriptionStatus >= 1){
                        Log.d(TAG, "FORCING web expire: local subscriptions is still active, forcing- UNSUBSCRPTION")
                        expireUser(userProfile, it.expire)
                        MDRemote.saveProfile(userProfile)
                    }
                }
            }
        }
    }

    /**
     * Downgrades the user to status 0 with the given expiry. The date is written to the secure
     * store first, so checkSubscriptionIAP reads it on later runs. It then unsubscribes from every
     * market topic and removes every coin alert individually, clears the indicator filters,
     * reloads the page and shows the renewal alert. Last, it injects the new status, which reaches
     * the page being reloaded.
     */
    private fun expireUser(userProfile: UserProfile, expireDate: Date) {
        // force status to inactive
        userProfile.subscriptionStatus = 0
        userProfile.subscriptionExpire = expireDate
        MDStorage.saveSecureLongValue(userProfile.subscriptionExpire.time, "webSubscriptionExpire") // forces local date to be reset by receipt date
        MDStorage.saveUserProfile(userProfile)
        Log.d(TAG, "Subscription status FORCE changed from remote: " + userProfile.subscriptionStatus + " date: " + userProfile.subscriptionExpire)
        removeAllAlerts()
        removeIndicatorFilters()
        reloadWebview()
        alert("Renew your subscription by selecting 'PREMIUM' in settings. Alerts will no longer be available.", "Subscription expired") { okButton { } }.show()
        injectJsCommand("injectSub", userProfile.subscriptionStatus.toString())
    }

    /**
     * Creates the billing manager. In order, it is given the callback for the list of currently
     * entitled purchases, the cancel callback, and the purchase, init-error and issue handlers.
     */
    private fun initBilling() {
        Log.d(TAG, "INIT BILLING")
        billing = BillingManager(
                this,
                {
                    // list of existing purchases
                    if(billing.isBillingServiceConnected) {
                        premiumDialogRef?.toggleProgress(false)
                        premiumDialogRef?.togglePurchaseButton(false)
                        val userProfile = MDStorage.retrieveUserProfile()!!
                        Log.d(TAG, "BillingManager onEntitledPurchases " + it + " subscribed: "+ userProfile.subscriptionStatus)
                        // In both cases, a user the profile marks as subscribed is re-checked
                        // through checkSubscriptionIAP. Users marked as not subscribed are left as
                        // they are.
                        if (it == null || it.isEmpty()) {
                            if(userProfile.subscriptionStatus >= 1){
                                Log.d(TAG, "BillingManager was previously subscribed, probably expired. purchaseData? " + (if (model.purchaseData.isNullOrEmpty()) "none" else "present"))
                                checkSubscriptionIAP()
                            }
                        } else {
                            Log.d(TAG, "BillingManager is currently subscribed. expires:" + userProfile.subscriptionExpire + ", purchaseData: " + (if (model.purchaseData.isNullOrEmpty()) "none" else "present") + " ")
                            if(userProfile.subscriptionStatus >= 1){
                                checkSubscriptionIAP()
                            }
                        }
                    } else {
                        Log.d(TAG, "Billing service not finished loading " + billing.isBillingServiceConnected)
                    }
                },
                {
                    // Restores the premium dialog's button and progress state after the user
                    // cancels the purchase flow.
                    Log.d(TAG, "BillingManager purchase cancelled")
                    premiumDialogRef?.togglePurchaseButton(false)
                    premiumDialogRef?.toggleProgress(false)
                },
                PurchaseHandler(this),
                BillingInitErrorHandler(this),
                BillingIssueHandler(this))
    }

    private fun purchaseSubscriptionFake(){
        alert("Unlock all indicators/filters with unlimited alerts on all timeframes for " + "" + " per month." , "Premium subscription DEBUG", purchaseFakeDialog()).show()
    }

    /**
     * Starts a purchase of the given product unless the profile already holds it: status 1 for
     * MONTHLY_SUBSCRIPTION, status 2 for MONTHLY_SUBSCRIPTION2. Product index 0 is used for the
     * first and index 1 for the second. The other subscription's id is passed to
     * startPurchaseFlowUpgrade as its second argument. If no product details are loaded, they are
     * queried first, and at least two must come back.
     */
    private fun purchaseSubscription( product: String = MDGlobals.MONTHLY_SUBSCRIPTION){
        val userProfile = MDStorage.retrieveUserProfile()!!
        // Holding status 1 and asking for MONTHLY_SUBSCRIPTION2 does not count as already
        // purchased, so it goes on to the purchase flow.
        if (userProfile.subscriptionStatus == 1 && product == MDGlobals.MONTHLY_SUBSCRIPTION) {
            alert("Your Premium subscription is already active, no need to purchase. The next auto-renewal date is " + SimpleDateFormat("dd-MMM-yyyy").format(Date(userProfile.subscriptionExpire.time)) + ".", "Premium enabled") { okButton { } }.show()
        } else if (userProfile.subscriptionStatus == 2 && product == MDGlobals.MONTHLY_SUBSCRIPTION2) {
            alert("Your Premium Plus subscription is already active, no need to purchase. The next auto-renewal date is " + SimpleDateFormat("dd-MMM-yyyy").format(Date(userProfile.subscriptionExpire.time)) + ".", "Premium enabled") { okButton { } }.show()
        } else {
            // The button is disabled and progress shown while details load or the flow starts.
            // Every failure path below turns both back off.
            premiumDialogRef?.togglePurchaseButton(true)
            premiumDialogRef?.toggleProgress(true)
            if (billing.products.isEmpty()) {
                Log.d(TAG,  "ERROR! no products have been loaded?")
                billing.queryMonthlySubscriptionSkuDetails(
                        {
                            Log.d(TAG, "queryMonthlySubscriptionSkuDetails success " + it);
                            if (it.size > 1) {
                                val item = it[0]
                                val item2 = it[1]
                                Log.d(TAG, "item details " + item.title + " " + item.description + " " + item.price + " " +  item.priceCurrencyCode + " " +  item.subscriptionPeriod + " " +  item.displayPeriod())
                                Log.d(TAG, "item details2 " + item2.title + " " + item2.description + " " + item2.price + " " +  item2.priceCurrencyCode + " " +  item2.subscriptionPeriod + " " +  item2.displayPeriod())
                                val msg = "Unlock all indicators/filters with unlimited alerts on all timeframes for " + item.price + " per month."
                                if(product == MDGlobals.MONTHLY_SUBSCRIPTION2){
                                    billing.startPurchaseFlowUpgrade(item2, MDGlobals.MONTHLY_SUBSCRIPTION)
                                } else {
                                    billing.startPurchaseFlowUpgrade(item, MDGlobals.MONTHLY_SUBSCRIPTION2)
                                }
                            } else {
                                premiumDialogRef?.togglePurchaseButton(false)
                                premiumDialogRef?.toggleProgress(false)
                            }
                        },
                        { i: Int, s: String ->
                            Log.d(TAG,  "queryMonthlySubscriptionSkuDetails error " + i + ", " + s);
                            premiumDialogRef?.togglePurchaseButton(false)
                            premiumDialogRef?.toggleProgress(false)
                        }
                )
            } else {
                // The cached branch expects at least two loaded products. It reads indexes 0 and 1
                // without a size check.
                Log.d(TAG,  "products not empty 0: "+ billing.products[0].description + ", 1: " +  billing.products[1].description)
                if(product == MDGlobals.MONTHLY_SUBSCRIPTION2){
                    billing.startPurchaseFlowUpgrade(billing.products[1], MDGlobals.MONTHLY_SUBSCRIPTION)
                } else {
                    billing.startPurchaseFlowUpgrade(billing.products[0], MDGlobals.MONTHLY_SUBSCRIPTION2)
                }
            }
        }
    }

    /**
     * Fetches and activates remote config. The values take effect when setupRemoteConfig next
     * reads them, which happens on the next onCreate.
     */
    private fun fetchRemoteConfig(){
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val updated = task.result;
                        Log.d(TAG, "main Config params updated: $updated")
                    } else {
                        Log.d(TAG, "main Config params failed: ")
                    }
                }
    }

    /**
     * Copies the active remote config values into MDGlobals, then compares app versions as floats.
     * For example, current "2.3" against remote "2.4" counts as old and posts
     * RemoteConfigRunnable. A version that does not parse counts as 0, and an empty remote version
     * is ignored.
     */
    private fun setupRemoteConfig(){
        val remoteConfigData = FirebaseRemoteConfig.getInstance()
        MDGlobals.promoRef = remoteConfigData.getString(MDGlobals.remoteConfigPromoRefKey)
        MDGlobals.disableCryptoComExchange = remoteConfigData.getLong(MDGlobals.remoteConfigDisableCCKey).toInt()
        MDGlobals.disableFTXExchange = remoteConfigData.getLong(MDGlobals.remoteConfigDisableFTXKey).toInt()
        MDGlobals.promoDateCC = remoteConfigData.getLong(MDGlobals.remoteConfigPromoCCKey).toInt();
        MDGlobals.promoDateFTX = remoteConfigData.getLong(MDGlobals.remoteConfigPromoFTXKey).toInt();

        // CORE functionality remote config checks (using remote config kill switch)
        val remoteVersion: String = remoteConfigData.getString(MDGlobals.remoteConfigKey)
        val currentVersion = MDGlobals.appVersion
        val result = (currentVersion.toFloatOrNull() ?: 0f) < (remoteVersion.toFloatOrNull() ?: 0f)
        Log.d(TAG, "setupRemoteConfig v: "+ currentVersion +", remote: "+ remoteVersion+", old: "+ result +". Promo ref: "+ MDGlobals.promoRef)
        if(result && remoteVersion.count() > 0){
            Log.d(TAG, "Detected old app version: "+ currentVersion +", should be (remote): "+ remoteVersion)
            runOnUiThread(RemoteConfigRunnable(this))
        }
    }

    /**
     * Users who have alerts and are not anonymous must confirm first, because logging out resets
     * the alerts. LogoutDialogInit later calls finishLogout. Everyone else has the indicator
     * filters cleared and is logged out directly.
     */
    override fun logout(logoutFlag: Boolean, signupFlag: Boolean) {
        Log.d(TAG, "main activity logout")
        val userProfile = MDStorage.retrieveUserProfile()!!
        val hasAlerts = model.alerts.count() > 0
        val anon = userProfile.isAnon;
        if(hasAlerts && !anon){
            alert("Logging out will reset all your alerts", "Confirm log out?", LogoutDialogInit(this, logoutFlag, signupFlag)).show()
        } else {
            if(model.indicators.count() > 0){
                removeIndicatorFilters()
            }
            super.logout(logoutFlag, signupFlag)
        }
    }

    /**
     * Gives LogoutDialogInit a route to the base logout that skips the alert confirmation in the
     * override above.
     */
    fun finishLogout(logoutFlag: Boolean, signupFlag: Boolean) {
        super.logout(logoutFlag, signupFlag)
    }

    /**
     * Re-registers the data listeners that onStop removed and refreshes remote config. It resets
     * the coin-alert sync flag and re-queries purchases so a purchase made elsewhere shows up. It
     * also tells an already loaded page that the screen is back.
     */
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        addAllDBListeners()
        fetchRemoteConfig()
        hasLoadedCustomAlerts = false;
        // force retrieve any updated purchases if just purchased
        billing.queryPurchases()
        if(webViewReady){
            injectJsCommand("injectLoad", "1")
        }
        Log.d(TAG, "injectLoading. is web ready "+ webViewReady)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
    }


    /**
     * Stops Firestore updates while the screen is hidden. onStart adds them back.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
        removeAllDBListeners()
    }

    /**
     * Registers one snapshot listener per interval on the "data" documents for the current
     * exchange, scoped to this activity. The empty-list guard makes repeated calls harmless. After
     * an exchange switch, the list must be cleared first or the old documents stay in use.
     */
    private fun addAllDBListeners(){
        Log.d(TAG, "Adding all DB listeners for "+ model.exchange)
        if(dbListeners.isEmpty()){
            val ref = MDRemote.fbFirestore.collection("data")
            for (timeInterval in timeIntervals) {
                val docRef: DocumentReference = ref.document(model.dataKey(timeInterval))
                val listener: ListenerRegistration = docRef.addSnapshotListener(this, EventListener { snapshot, e ->
                    onFirestoreUpdate(snapshot, e);
                })
                dbListeners.add(listener)
            }
        } else {
            Log.d(TAG, "DB LISTENERS already added "+ dbListeners.size)
        }
    }

    /**
     * Detaches every listener and empties the list, so the next addAllDBListeners registers again.
     */
    private fun removeAllDBListeners(){
        Log.d(TAG, "Removing all DB listeners "+ dbListeners.size +" for "+ model.exchange)
        if(dbListeners.size > 0){
            for (listener in dbListeners) {
                listener.remove()
            }
        }
        dbListeners.clear()
    }

    /**
     * Releases the billing connection and any remaining listeners.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        billing.destroy()
        removeAllDBListeners()
    }

    /**
     * Always returns "fx", so the USD tab filters by the fx base symbol.
     */
    private fun getFilterPairFromUSDT(): String {
        return "fx"
    }

    /**
     * Evaluates to an empty string whichever exchange is set.
     */
    val exchangeQuoteSymbolUSDT: String
        get() = if (model.exchange == "") "" else ""

    /**
     * Length of one candle in minutes, used as the freshness window in checkDownloadCache. For
     * example, "4h" gives 240 and "1w" gives 10080, and any unknown interval gets a day (1440).
     */
    private fun getMinutesTimeInterval(timeInterval: String): Int{
        return when(timeInterval){
            "15m" -> 15
            "1h" -> 60
            "4h" -> 4*60
            "1d" -> 24*60
            "1w" -> 7*24*60
            else -> 24*60
        }
    }

    /**
     * Handles a snapshot for any interval document. Its date_close is recorded under the interval,
     * which is the part of the document id before the first underscore, for example "1h" from an
     * id starting "1h_". Only the document for the current interval leads to a cache check, and
     * then to a page update or a download. Snapshots without a date_close timestamp, including
     * error callbacks, are ignored.
     */
    private fun onFirestoreUpdate(it: DocumentSnapshot?, err: FirebaseFirestoreException?) {
        val closedDate = it?.data?.get("date_close") as? Timestamp;
        if(closedDate !== null){
            val closedTimestamp = closedDate.seconds
            val docId = it!!.id;
            val timeInterval = docId.split('_').first();
            latestCloseDates.put(timeInterval, closedTimestamp.toString())
            Log.d(TAG, "FIRESTORE UPDATED: "+ docId +" and "+ model.dataKey() +" interval "+ timeInterval)
            if(docId == model.dataKey()){
                // only worry about current data change
                if(checkDownloadCache(timeInterval)){
                    Log.d(TAG, "2a. File already exists for: " + timeInterval)
                    dataReady = true
                    // Before the first page load, dataReady alone is set, and onPageFinished then
                    // populates through onTimeIntervalChanged.
                    if(webViewReady){
                        populateWebView()
                    } else {
                        Log.d(TAG, "3. webview not ready yet - must be first launch")
                    }
                } else {
                    Log.d(TAG, "2b. Downloading new file: " + timeInterval)
                    downloadDataFile()
                }
            }
        }
    }

    /**
     * Reads the data file as gzip, decrypts the decompressed bytes with the global key and IV, and
     * injects the result into the page as text. Both streams are closed by use, even when
     * decryption throws.
     */
    fun populateWebView(file: File = model.dataFile()){
        FileInputStream(file).use { fin ->
            GZIPInputStream(fin).use { gin ->
                val data = gin.readBytes()
                val keyBytes = MDGlobals.aesKey.toByteArray()
                val ivBytes = MDGlobals.aesIV.toByteArray()
                val dataBytes = decrypt(data, keyBytes, ivBytes)
                injectJsData(String(dataBytes))
            }
        }
    }

    /**
     * Blanks every interval's close date in memory and in storage, so checkDownloadCache reports a
     * miss and the new exchange's files are downloaded.
     */
    private fun resetModelsCache(){
        latestCloseDates.put("15m", "")
        latestCloseDates.put("1h", "")
        latestCloseDates.put("4h", "")
        latestCloseDates.put("1d", "")
        latestCloseDates.put("1w", "")
        MDStorage.saveValue("", "date_close_15m")
        MDStorage.saveValue("", "date_close_1h")
        MDStorage.saveValue("", "date_close_4h")
        MDStorage.saveValue("", "date_close_1d")
        MDStorage.saveValue("", "date_close_1w")
    }

    /**
     * Builds an OK button that shows a second alert naming the user id.
     */
    private fun subscriptionExpiredDialog(userProfile: UserProfile): AlertBuilder<DialogInterface>.() -> Unit = {
        okButton {
            Log.d(TAG, "subscription listener not active - expireing subscription")
            alert("Subscription inactive for " + userProfile.userID, "Web Subscription") { okButton { } }.show()
        }
    }

    /**
     * Builds an OK button that finishes the activity.
     */
    private fun updateAppDialog(): AlertBuilder<DialogInterface>.() -> Unit = {
        okButton {
            Log.d(TAG, "update app - closing app")
            finish()
        }
    }

    /**
     * Builds Yes and No buttons. Yes goes straight to the base logout, without the alert check in
     * the override.
     */
    private fun logoutConfirmDialog(logoutFlag: Boolean, signupFlag: Boolean): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            super.logout(logoutFlag, signupFlag)
        }
        noButton { }
    }

    /**
     * Builds Yes and No buttons. Yes only logs the choice.
     */
    private fun purchaseFakeDialog(): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            Log.d(TAG, "fake purchase confirmed")
        }
        noButton { }
    }

    /**
     * Switches the page to the alert list and saves the coin alert remotely with the user id and
     * FCM token. If that succeeds, the id is added to the local set. Splitting "" yields one blank
     * entry, and the blank filter drops it. The updated list is then injected and a confirmation
     * shown. An error message is shown when one is returned.
     */
    private fun addCustomCoinAlert(coinAlert: CoinAlertTopic){
        injectJsCommand("gotoPage", "page-alert")
        val userProfile = MDStorage.retrieveUserProfile()!!
        MDRemote.saveCustomCoinAlert(coinAlert, userProfile.userID, userProfile.fcmToken, {success, err ->
            // save to local cache
            Log.d(TAG, "saveCustomCoinAlert compleete: "+ success +" "+ err)
            if(err != null){
                Log.d(TAG, "Error received "+ err)
                onErrorChanged(err, "Error creating alert")
            }
            if(success){
                val currentAlerts = model.coinAlerts.split("|").toMutableSet();
                currentAlerts.add(coinAlert.id);
                model.coinAlerts = currentAlerts.toList().filter { it.isNotBlank() }.joinToString("|")
                Log.d(TAG, "MDRemote coin alerts successfully written! "+ model.coinAlerts)
                val alerts = model.coinAlerts
                Log.d(TAG, "new alerts "+ alerts)
                injectJsCommand("injectCoinAlerts", alerts)
                injectJsMessage("ALERT ADDED FOR<br>", coinAlert.name, "icon-check")
            }
        })
    }

    /**
     * With syncRemote, the remote alert list and total are fetched first, and the limit check runs
     * on those numbers. Otherwise the cached local values are used. Either way the alert is added
     * only when under the limit. A null remote list means nothing is added.
     */
    fun addCustomCoinAlertWithSync(coinAlert: CoinAlertTopic, syncRemote: Boolean = false){
        if(syncRemote){
            Log.d(TAG, "addCustomCoinAlertWithSync()... ")
            val userProfile = MDStorage.retrieveUserProfile()!!
            MDRemote.retrieveCoinAlerts(userProfile.userID, userProfile.fcmToken,{alerts, count ->
                hasLoadedCustomAlerts = true;
                if(alerts != null) {
                    Log.d(TAG, "alerts " + alerts +" and count "+ count)
                    model.coinAlerts = alerts.map{ it.id.toString() }.joinToString("|")
                    if(count !== null) {
                        model.coinAlertsTotal = count;
                    }
                    Log.d(TAG, "Saved local coin alerts successfully written! "+ model.coinAlertsTotal +" for "+ model.coinAlerts)
                    if(!checkMaxCoinAlerts()){
                        addCustomCoinAlert(coinAlert)
                    }
                }
            })
        } else {
            Log.d(TAG, "*** retrieveCoinAlerts no data to retrieve - could be already loaded once")
            if(!checkMaxCoinAlerts()){
                addCustomCoinAlert(coinAlert)
            }
        }
    }

    /**
     * Returns true and shows the limit alert when either count reaches MDGlobals.maxCoinAlerts:
     * the local ids or the remote total. An empty id string splits into one blank element, so its
     * size is 1. For example, with a limit of 10 and a remote total of 10, the alert is refused.
     */
    private fun checkMaxCoinAlerts(): Boolean{
        val coinAlerts = model.coinAlerts.split("|")
        val maxCoinAlerts = MDGlobals.maxCoinAlerts
        val coinAlertsTotal = model.coinAlertsTotal
        if(coinAlerts.size >= maxCoinAlerts || coinAlertsTotal >= maxCoinAlerts){
            injectJsCommand("gotoPage", "page-edit");
            alert("You have exceeded the total Coin Alerts limit of " + maxCoinAlerts + ". Go to your ALERTS list and remove some before adding new alerts.", "Cannot create alert") { okButton { } }.show()
            return true
        }
        return false
    }

    /**
     * Deletes the coin alert remotely, then drops its id from the local list and injects the
     * result. A confirmation is shown only when a name is passed. With syncRemote, the list and
     * total are re-read afterwards.
     */
    fun removeCustomCoinAlert(coinAlert: CoinAlertTopic, name: String = "", syncRemote: Boolean = false){
        val userProfile = MDStorage.retrieveUserProfile()!!
        MDRemote.removeCustomCoinAlert(coinAlert, userProfile.userID, userProfile.fcmToken, {success, err ->
            // save to local cache
            Log.d(TAG, "removeCustomCoinAlert compleete: "+ success +" "+ err)
            if(err != null){
                Log.d(TAG, "Error received "+ err)
                onErrorChanged(err, "Error removing alert")
            }
            if(success){
                val currentAlerts = model.coinAlerts.split("|").toMutableSet();
                currentAlerts.remove(coinAlert.id);
                model.coinAlerts = currentAlerts.toList().filter { it.isNotBlank() }.joinToString("|")
                Log.d(TAG, "MDRemote coin alerts successfully written! "+ model.coinAlerts)
                val alerts = model.coinAlerts
                Log.d(TAG, "new alerts "+ alerts)
                injectJsCommand("injectCoinAlerts", alerts)
                if(name.isNotEmpty()){
                    injectJsMessage("ALERT REMOVED FOR<br>", coinAlert.name, "icon-check")
                }
                if (syncRemote) {
                    syncRemoteCoinAlerts()
                }
            }
        })
    }

    /**
     * Applies page preferences. Columns are stored as given, and the theme is recoloured only when
     * the dark flag actually changes.
     */
    private fun onPreferencesChanged(json: JSONObject) {
        if(json.has("columns")){
            val v = json.getString("columns")
            model.colPrefs = v
        }
        if(json.has("dark")){
            val v = if(json.getBoolean("dark")) 1 else 0
            if (v != model.darkMode){
                model.darkMode = v
                updateThemeColors()
            }
        }
    }

    /**
     * Opens the URL from the page in an external viewer. A URL nothing can handle makes
     * startActivity throw.
     */
    fun onUrlTappedChanged(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Handles a base-symbol change that starts in the page. It stores the symbol and checks the
     * matching tab, with "usdt" and "fx" on USD and "custom" clearing the group. Unlike the helper
     * inside onTabChanged, it does not send injectFilter back to the page.
     */
    private fun onBaseSymbolChanged(baseSymbol: String) {
        model.baseSymbol = baseSymbol
        Log.d(TAG, "onBaseSymbolChanged: " + baseSymbol)
        when(model.baseSymbol){
            "btc" -> {
                radiogroup_tabs.check(R.id.radio_btc)
            }
            "usd" -> {
                radiogroup_tabs.check(R.id.radio_usd)
            }
            "favs" -> {
                radiogroup_tabs.check(R.id.radio_favs)
            }
            "usdt" -> {
                radiogroup_tabs.check(R.id.radio_usd)
            }
            "fx" -> {
                radiogroup_tabs.check(R.id.radio_usd)
            }
            "custom" -> {
                radiogroup_tabs.clearCheck();
            }
        }
        logEvent("select_item", "content_type" to "base symbol", "item_id" to baseSymbol)
    }

    /**
     * Stores the indicator ids joined by commas, for example [3,7] becomes "3,7".
     */
    private fun onIndicatorsChanged(indicatorIds: JSONArray) {
        val indicators = indicatorIds.join(",")
        model.indicators = indicators
        Log.d(TAG, "onIndicatorsChanged: " + indicatorIds.toString())
        logEvent("select_item", "content_type" to "indicators", "item_id" to indicators)
    }

    /**
     * Marks the intro as done, whatever the value of complete.
     */
    private fun onIntroTappedChanged(complete: Boolean) {
        Log.d(TAG, "onIntroTappedChanged: $complete")
        model.intro = 0
    }

    /**
     * Marks the favourites intro as done, whatever the value of fav.
     */
    private fun onIntroFavsTappedChanged(fav: Boolean) {
        Log.d(TAG, "onIntroFavsTappedChanged: $fav")
        model.intro2 = 0
    }

    /**
     * Switches to the pressed tab and then asks for a bulk action. FAVS offers to clear every
     * favourite. The other tabs offer to save every displayed pair, labelled with the upper-cased
     * symbol, for example "FX" for USD and an empty label for BTC.
     */
    private fun onTabLongPressed(checkedId: Int){
        Log.d(TAG, "Long press on radio item $checkedId")
        onTabChanged(radiogroup_tabs, checkedId)
        radiogroup_tabs.check(checkedId);
        // MENU FOR SAVE ALL FAVS
        var baseSymUpper: String = ""
        when(checkedId){
            R.id.radio_btc -> baseSymUpper = ""
            R.id.radio_favs -> baseSymUpper = "FAVS"
            R.id.radio_usd -> baseSymUpper = getFilterPairFromUSDT().toUpperCase()
        }
        if(checkedId == R.id.radio_favs){
            // remove all FAVS menu
            alert("All pairs will be removed from your FAVS", "Remove all FAVS?", removeAllFavsDialog()).show()
        } else {
            alert("All "+ baseSymUpper +" pairs displayed will be added to your FAVS", "Save all to FAVS?", saveAllFavsDialog(baseSymUpper)).show()
        }
    }

    /**
     * Maps a tab to a base symbol and sends it to the page: BTC becomes "", USD becomes
     * getFilterPairFromUSDT(), and FAVS becomes "favs". Other ids do nothing.
     */
    private fun onTabChanged(tabs: RadioGroup, checkedId: Int) {
        // This local function hides the member onBaseSymbolChanged inside this method. It only
        // stores the symbol and injects the filter, without touching the radio group or logging.
        fun onBaseSymbolChanged(baseSymbol: String){
            model.baseSymbol = baseSymbol
            injectJsCommand("injectFilter", baseSymbol)
        }
        Log.d(TAG, "onTabChanged "+ checkedId );
        when (checkedId) {
            R.id.radio_btc -> {
                onBaseSymbolChanged("")
                radio_btc.isActivated = false;
            }
            R.id.radio_usd -> {
                onBaseSymbolChanged(getFilterPairFromUSDT())
                radio_usd.isActivated = false;
            }
            R.id.radio_favs -> {
                onBaseSymbolChanged("favs")
            }
        }
    }

    /**
     * Asks before removing every market alert and every remote coin alert. The Yes path is in
     * clearAlertsDialog.
     */
    private fun onClearAlertsChanged() {
        Log.d(TAG, "CLEAR ALERTS")
        alert("All Market and Coin Alerts will be removed (including Coin Alerts on other devices)", "Confirm remove ALL alerts?", clearAlertsDialog()).show()
    }

    /**
     * Dispatches a settings-menu choice. The menu is dismissed for everything except Premium, so
     * it stays open under the premium dialog.
     */
    fun onMenuAction(dlg: MenuDialog, menuAction: Int){
        Log.d(TAG, "on settings menu changed: " + menuAction)
        if(menuAction != R.id.btn_premium) {
            dlg.dismiss()
        }
        val userProfile = MDStorage.retrieveUserProfile()!!
        when(menuAction) {
            R.id.btn_logout -> logout(true, userProfile.isAnon)
            R.id.btn_premium -> {
                // Product details are fetched the first time. After that, the cached products at
                // indexes 0 and 1 supply the two prices.
                if(billing.products.isEmpty()){
                    billingWaitingInitResponse = true;
                    billing.queryMonthlySubscriptionSkuDetails(
                        {
                            Log.d(TAG, "queryMonthlySubscriptionSkuDetails success " + it);
                            Log.d(TAG, "2. products: "+ billing.products.isEmpty())
                            if (it.size > 1) {
                                val item = it[0];
                                val item2 = it[1];
                                Log.d(TAG, "item details " + item.title + " " + item.description + " " + item.price + " " +  item.priceCurrencyCode + " " +  item.subscriptionPeriod + " " +  item.displayPeriod())
                                Log.d(TAG, "item details2 " + item2.title + " " + item2.description + " " + item2.price + " " +  item2.priceCurrencyCode + " " +  item2.subscriptionPeriod + " " +  item2.displayPeriod())
                                showPremiumDialog(item.price, item2.price, userProfile.subscriptionStatus)
                            }
                        },
                        { i: Int, s: String ->
                            Log.d(TAG,  "queryMonthlySubscriptionSkuDetails error " + i + ", " + s);
                        }
                    )
                } else {
                    val item = billing.products[0];
                    Log.d(TAG, "cached item details " + item.title + " " + item.description + " " + item.price + " " +  item.priceCurrencyCode + " " +  item.subscriptionPeriod + " " +  item.displayPeriod())
                    showPremiumDialog(item.price, billing.products[1].price, userProfile.subscriptionStatus)
                }
            }
            R.id.btn_legals -> {
                val browserIntent =  Intent(Intent.ACTION_VIEW, Uri.parse(MDGlobals.legalsUrl))
                startActivity(browserIntent)
            }
            R.id.btn_howto -> startActivity<OnboardingActivity>()
            R.id.btn_support -> {
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:")
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(MDGlobals.supportEmailUrl))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support")
                startActivity(emailIntent)
            }
            R.id.btn_alerts -> {
                injectJsCommand("gotoPage", "page-alert")
            }
            R.id.btn_preferences -> {
                injectJsCommand("gotoPage", "page-preferences")
            }
            R.id.btn_indicators -> {
                injectJsCommand("gotoPage", "page-indicator")
            }
            // Uses queryIntentActivities to check whether any installed activity handles
            // otherAppUrl, and starts it in a new task if so. Otherwise it opens otherAppSchema.
            // Any exception in either step is only logged.
            R.id.btn_app -> {
                try {
                    Log.d(TAG, "opening internal app url "+ MDGlobals.otherAppUrl);
                    val uri = Uri.parse(MDGlobals.otherAppUrl)
                    val sendActivity = Intent(Intent.ACTION_VIEW, uri)
                    val queryIntent = packageManager.queryIntentActivities(sendActivity, 0)
                    val isIntentSafe: Boolean = queryIntent.isNotEmpty()
                    Log.d(TAG, "activites " + queryIntent.toString() + ", safe: " + isIntentSafe)
                    if (isIntentSafe) {
                        sendActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(sendActivity)
                    } else {
                        Log.d(TAG, "internal failed - opening playstore url "+ MDGlobals.otherAppSchema)
                        val appPackageName = MDGlobals.otherAppSchema
                        val uri2 = Uri.parse(appPackageName)
                        val sendActivity2 = Intent(Intent.ACTION_VIEW, uri2)
                        startActivity(sendActivity2)
                    }
                } catch (e: Exception) {
                    Log.d(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Shows the premium dialog with both prices and the current status. The reference is stored so
     * billing callbacks can update it, and it is set to null on dismiss so they stop doing so.
     */
    private fun showPremiumDialog(price: String, price2: String, subStatus: Int){
        val dlg = PremiumDialog(this, price, price2, subStatus, ::onPremiumMenuAction);
        dlg.show()
        dlg.setOnDismissListener { dialog ->
            Log.d(TAG, "prem menu is dismissed! " + premiumDialogRef.toString() + ", "+ dialog)
            premiumDialogRef = null
        }
        premiumDialogRef = dlg;
    }

    /**
     * Restores a purchase from Play history. This only happens for users who are not already
     * active and only while billing is connected. Otherwise nothing happens.
     */
    private fun restoreSubscription(){
        val userProfile = MDStorage.retrieveUserProfile()!!;
        if (userProfile.subscriptionStatus >= 1) {
            alert("Your premium subscription is already active, no need to restore. The next auto-renewal date is " + SimpleDateFormat("dd-MMM-yyyy").format(Date(userProfile.subscriptionExpire.time)) + "." , "Premium enabled") { okButton { } }.show()
        } else {
            if(billing.isBillingServiceConnected){
                premiumDialogRef?.toggleProgress(true)
                billing.queryPurchasesHistory(RestoreSubscriptionHandler(this, userProfile));
            }
        }
    }

    /**
     * Handles the premium dialog's buttons. Close dismisses it, and the other choices leave it
     * open so purchase progress can be shown in it.
     */
    private fun onPremiumMenuAction(dlg: PremiumDialog, menuAction: Int){
        Log.d(TAG, "on premo menu changed: " + menuAction)
        if(menuAction == R.id.prem_btn_close) {
            dlg.dismiss()
            return
        }
        when(menuAction) {
            R.id.btn_purchase -> {
                Log.d(TAG, "run a purchase call")
                purchaseSubscription(MDGlobals.MONTHLY_SUBSCRIPTION)
            }
            R.id.btn_purchase3 -> {
                Log.d(TAG, "checking purchases history...")
                restoreSubscription()
            }
            R.id.btn_purchase4 -> {
                val browserIntent =  Intent(Intent.ACTION_VIEW, Uri.parse(MDGlobals.manageSubscriptionUrl))
                startActivity(browserIntent)
            }
            R.id.btn_purchase_plus -> {
                Log.d(TAG, "run a purchase PLUS call")
                purchaseSubscription(MDGlobals.MONTHLY_SUBSCRIPTION2)
            }
            R.id.btn_terms -> {
                val browserIntent =  Intent(Intent.ACTION_VIEW, Uri.parse(MDGlobals.termsUrl))
                startActivity(browserIntent)
            }
            R.id.btn_privacy -> {
                val browserIntent =  Intent(Intent.ACTION_VIEW, Uri.parse(MDGlobals.privacyUrl))
                startActivity(browserIntent)
            }
        }
    }

    /**
     * Reloads the page URL. onPageFinished then re-injects all state.
     */
    fun reloadWebview(){
        Log.d(TAG, ""+ model.url)
        webView.loadUrl(model.url)
    }

    /**
     * Receives JSON messages from the page on a non-UI thread, so the handling is posted with
     * runOnUiThread. The number in "event" picks the action, and unknown event numbers are
     * ignored. Malformed message JSON is caught and printed.
     */
    @JavascriptInterface
    fun handleJsMessage(message: String?) {
        try {
            val json = JSONObject(message)
            runOnUiThread {
                when (json["event"]) {
                    -1 -> {
                        val error: String = json.getString("error")
                        val title: String = json.getString("title")
                        onErrorChanged(error, title)
                    }
                    1 -> {
                        val timeInterval: String = json.getString("timeInterval")
                        onTimeIntervalChanged(timeInterval)
                    }
                    2 -> {
                        val indicators: JSONArray = json.getJSONArray("indicators")
                        onIndicatorsChanged(indicators)
                    }
                    3 -> {
                        val baseSymbol: String = json.getString("base")
                        onBaseSymbolChanged(baseSymbol)
                    }
                    4 -> {
                        val exchange: String = json.getString("exchange")
                        onExchangeChanged(exchange)
                    }
                    5 -> {
                        val favs: String = json.getString("favs")
                        val pair: String = json.getString("pair")
                        val saved = json.getInt("saved")
                        onFavsChanged(favs, pair, saved)
                    }
                    6 -> {
                        // Event 6 either clears everything or toggles one alert. A group value
                        // marks a coin alert, and optString gives "" when it is missing.
                        if(json.optBoolean("clearAlerts", false)) {
                            onClearAlertsChanged()
                        } else {
                            val doSubscribe: Boolean = json.getBoolean("alert")
                            val topic: String = json.getString("topic")
                            val pairCount: Int = json.getInt("count")
                            val group: String = json.optString("group");
                            onAlertChanged(doSubscribe, topic, pairCount, group)
                        }
                    }
                    7 -> {
                        if(json.has("complete")){
                            onIntroTappedChanged(json.getBoolean("complete"))
                        }
                        if(json.has("favs")){
                            onIntroFavsTappedChanged(json.getBoolean("favs"))
                        }
                    }
                    8 -> {
                        val url: String = json.getString("url")
                        onUrlTappedChanged(url)
                    }
                    9 -> {
                        onPreferencesChanged(json)
                    }
                }
            }
        } catch (err: JSONException) {
            System.err.println(err)
        }
    }

    /**
     * Builds the callback for a restored purchase-history record. A null record shows a failure
     * dialog. Otherwise the record's JSON is sent for validation as a Google store receipt, and an
     * expiration in the response sets the profile to status 1 with that expiry. The date shown is
     * taken from the record's purchase time.
     */
    private fun restoreHistoryHandler(userProfile: UserProfile): (PurchaseHistoryRecord?) -> Unit {
        return { data: PurchaseHistoryRecord? ->
            premiumDialogRef?.toggleProgress(false)
            if(data === null){
                Log.d(TAG, "NO DATA getting restored history")
                alert("Sorry could not restore your subscription.", "Restore failed", cantRestoreDialog()).show()
            } else {
                Log.d(TAG, "RESTORE DATA VALIDATE against purchase data...")
                val date = Date(data.purchaseTime)
                val dateForm = SimpleDateFormat("dd-MMM-yyyy").format(date)
                val storeVerify = JSONObject()
                storeVerify.put("store", "google")
                storeVerify.put("data", data.originalJson)
                billing.validateReceipt(storeVerify, userProfile.userID) {
                    if (it != null) {
                        val json = JSONObject(it.body)
                        Log.d(TAG, "validateReceipt response " + it.statusCode + " to json " + json);
                        if(json.has("expiration")){
                            val dateExpire = Date(json.getLong("expiration"))
                            userProfile.subscriptionStatus = 1
                            userProfile.subscriptionExpire = dateExpire
                            MDStorage.saveUserProfile(userProfile)
                            MDRemote.saveProfile(userProfile)
                            alert("Successfully verified premium subscription. The next auto-renewal date is " + dateForm + ".", "Premium active", successRestoreDialog()).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an OK button that closes the premium dialog after a successful restore.
     */
    private fun successRestoreDialog(): AlertBuilder<DialogInterface>.() -> Unit = {
        okButton {
            if (billing.isBillingServiceConnected){
                Log.d(TAG, "successRestoreDialog ok")
            }
            premiumDialogRef?.dismiss()
        }
    }

    /**
     * Builds an OK button that only logs the choice.
     */
    private fun cantRestoreDialog(): AlertBuilder<DialogInterface>.() -> Unit = {
        okButton {
            Log.d(TAG, "cant restore data ok")
        }
    }

    /**
     * On Yes, removes every market topic and every coin alert through the remote delete-all,
     * clears the indicators, reloads the page and confirms.
     */
    private fun clearAlertsDialog(): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            removeAllAlerts(true)
            removeIndicatorFilters()
            reloadWebview()
            injectJsMessage("ALL ALERTS REMOVED")
        }
        noButton { }
    }

    /**
     * On Yes, clears the stored favourites and sends the empty list to the page.
     */
    private fun removeAllFavsDialog(): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            Log.d(TAG, "favs removed clicked")
            model.favs = ""
            injectJsCommand("injectFavs", model.favs)
            injectJsMessage("ALL FAVS REMOVED")
        }
        noButton { }
    }

    /**
     * On Yes, asks the page to save every displayed pair for the symbol to FAVS.
     */
    private fun saveAllFavsDialog(symbol: String): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            injectJsCommand("saveFavs", symbol)
            injectJsMessage("$symbol PAIRS SAVED<br>", "TO FAVS")
        }
        noButton { }
    }

    private fun confirmAddMarketAlertDialog(topic: Topic): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            subscribeToTopic(topic)
        }
        noButton { }
    }

    private fun confirmRemoveMarketAlertDialog(topic: Topic): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            unsubscribeFromTopic(topic, topic.name)
        }
        noButton { }
    }

    private fun confirmAddCoinAlertDialog(coinAlert: CoinAlertTopic): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            // The remote list is synced first when it has not been loaded since the last onStart.
            addCustomCoinAlertWithSync(coinAlert, !hasLoadedCustomAlerts)
        }
        noButton { }
    }

    private fun confirmRemoveCoinAlertDialog(coinAlert: CoinAlertTopic): AlertBuilder<DialogInterface>.() -> Unit = {
        yesButton {
            // Passing the name makes removeCustomCoinAlert show the removal message.
            removeCustomCoinAlert(coinAlert, coinAlert.name, false)
        }
        noButton { }
    }

    /**
     * Deletes all of the user's coin alerts remotely. Local ids and total are reset only when no
     * error message comes back, so a failure leaves the local list unchanged.
     */
    private fun removeAllCustomAlerts(){
        Log.d(TAG, "removeAllCustomAlerts for user")
        val userProfile = MDStorage.retrieveUserProfile()!!;
        MDRemote.deleteCoinAlerts(userProfile.userID, {_, err ->
            if(!err.isNullOrEmpty()){
                onErrorChanged(err, "Error removing alerts")
            } else {
                Log.d(TAG, "MDRemote coin alerts successfully written! (removed)")
                model.coinAlerts = ""
                model.coinAlertsTotal = 0
                injectJsCommand("injectCoinAlerts", model.coinAlerts)
            }
        })
    }

    /**
     * Clears the stored indicator selection.
     */
    fun removeIndicatorFilters(){
        model.indicators = "";
    }

    /**
     * Only logs the app's active notifications. Nothing is removed.
     */
    private fun remoteDuplicateAlerts(){
        Log.d(TAG, "remoteDuplicateAlerts")
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notifications = notificationManager.activeNotifications;
        Log.d(TAG, "Active Notifications: [")
        for (notification in notifications) {
            Log.d(TAG, "    "+ notification.packageName +" / " + notification.tag +" / "+ notification.id+ " /  / "+ notification.postTime+" / "+notification.toString())
        }
        Log.d(TAG, "]")
    }

    /**
     * Unsubscribes from every stored market topic. When the stored string is empty, the split
     * yields one blank entry. With the flag, coin alerts are deleted remotely in one call; without
     * it, each stored coin alert id is removed by its own remote call.
     */
    fun removeAllAlerts(includeDeleteRemoteCoinAlerts: Boolean = false) {
        val alerts = model.alerts.split(",")
        Log.d(TAG, "Removing alerts "+alerts.toString());
        for (topic1 in alerts) {
            Log.d(TAG, "Removing alert/ auto unsubscribing "+ topic1);
            unsubscribeFromTopic(Topic(topic1));
        }

        if(includeDeleteRemoteCoinAlerts){
            removeAllCustomAlerts()
            Log.d(TAG, "REMOVED all coin alerts for ALL");
        } else {
            val coinAlerts = model.coinAlerts.split("|")
            if(coinAlerts.isNotEmpty()){
                for (topic1 in coinAlerts) {
                    removeCustomCoinAlert(CoinAlertTopic(topic1));
                }
            }
        }
    }

    /**
     * Subscribes the device to the topic's FCM id and adds the id to the comma-separated set, with
     * duplicates and blanks dropped. It then injects the list, shows a confirmation and logs the
     * event. The page is switched to the alert list first.
     */
    fun subscribeToTopic(topic: Topic) {
        injectJsCommand("gotoPage", "page-alert")
        FirebaseMessaging.getInstance().subscribeToTopic(topic.id)
        val currentAlerts = model.alerts.split(",").toMutableSet();
        currentAlerts.add(topic.id);
        model.alerts = currentAlerts.toList().filter { it.isNotBlank() }.joinToString(",");
        injectJsCommand("injectAlerts", model.alerts)
        injectJsMessage("ALERT ADDED FOR<br>", topic.name, "icon-check")
        logEvent("select_item", "content_type" to "topic subscribe", "item_id" to topic.name)
    }

    /**
     * Unsubscribes from the topic's FCM id and removes it from the stored set. A message is shown
     * only when a name is given, so bulk removals stay quiet.
     */
    fun unsubscribeFromTopic(topic: Topic, name: String = "") {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.id)
        val currentAlerts = model.alerts.split(",").toMutableSet();
        currentAlerts.remove(topic.id);
        model.alerts = currentAlerts.toList().filter { it.isNotBlank() }.joinToString(",");
        injectJsCommand("injectAlerts", model.alerts)
        if(name.isNotEmpty()){
            injectJsMessage("ALERT REMOVED FOR<br>", name, "icon-check")
        }
        logEvent("select_item", "content_type" to "topic unsubscribe", "item_id" to topic.name)
    }

    /**
     * Replaces the local coin-alert ids, and the total when one is returned, with the remote
     * values. The result is injected into the page only on request. A null list leaves the local
     * values unchanged.
     */
    private fun syncRemoteCoinAlerts(injectReturnAlerts: Boolean = false){
        Log.d(TAG, "syncRemoteCoinAlerts")
        val userProfile = MDStorage.retrieveUserProfile()!!
        MDRemote.retrieveCoinAlerts(userProfile.userID, userProfile.fcmToken,{alerts, count ->
            hasLoadedCustomAlerts = true;
            if(alerts != null) {
                Log.d(TAG, "alerts " + alerts +" and count "+ count)
                model.coinAlerts = alerts.map{ it.id.toString() }.joinToString("|")
                if(count !== null) {
                    model.coinAlertsTotal = count;
                }
                if(injectReturnAlerts){
                    injectJsCommand("injectCoinAlerts", model.coinAlerts)
                }
                Log.d(TAG, "Saved local coin alerts successfully written! "+ model.coinAlertsTotal +" for "+ model.coinAlerts)
            }
        })
    }

    /**
     * Checks an alert toggle from the page before asking for confirmation. Coin alerts, marked by
     * a non-empty group, need at least one filter. Market alerts need one or two, so a count of 3
     * is refused. New alerts are refused when any filter key also appears among the ignore-list
     * values, which would pair the bull and bear sides of one indicator.
     */
    private fun onAlertChanged(doSubscribe: Boolean, topic: String, pairCount: Int, group: String?) {
        fun msgDialog(msg:String): AlertDialog {
            return alert(msg, "Cannot create alert") { okButton { } }.show() as AlertDialog
        }
        if(!group.isNullOrEmpty()){
            // COIN ALERT TOPIC DETECTED
            Log.d(TAG, "coin alert selected for group: "+group +", topic: "+topic);
            if (pairCount == 0) {
                msgDialog( "No indicator selected, please select at least 1 indicator filter.")
            } else  if (doSubscribe) {
                val coinAlert  = CoinAlertTopic(topic)
                Log.d(TAG, "add coin alert "+ coinAlert.id +"... "+ coinAlert.formattedName);
                val hasOpposingFilters = coinAlert.topicIgnoresList.keys.any { k -> coinAlert.topicIgnoresList.values.contains(k) }
                if (hasOpposingFilters) {
                    Log.d(TAG, "Should not create an alert with opposite bull/bear indicators: " + coinAlert.topicIgnoresList)
                    alert("Cannot use BULL and BEAR on the same indicator as filters are additive. Try a separate alert for each opposing filter instead.", "Cannot create alert") { okButton { } }.show()
                } else {
                    alert(coinAlert.formattedName, "Confirm add Coin Alert?", confirmAddCoinAlertDialog(coinAlert)).show()
                }
            } else {
                val coinAlert  = CoinAlertTopic(topic)
                Log.d(TAG, "remove coinn alert "+ coinAlert.id +"... "+ coinAlert.formattedName);
                alert(coinAlert.formattedName, "Confirm remove Coin Alert?", confirmRemoveCoinAlertDialog(coinAlert)).show()
            }
        } else {
            // MARKET TOPIC DETECTED
            if (pairCount == 0) {
                msgDialog("No indicator selected, please select at least 1 indicator filter.")
            } else if (pairCount > 2) {
                msgDialog("A maximum of 2 indicator filters can be selected for alerts.")
            } else if (doSubscribe) {
                val topic = Topic(topic)
                val hasOpposingFilters = topic.topicIgnoresList.keys.any { k -> topic.topicIgnoresList.values.contains(k) }
                if (hasOpposingFilters) {
                    Log.d(TAG, "Should not create an alert with opposite bull/bear indicators: " + topic.topicIgnoresList)
                    alert("Cannot use BULL and BEAR on the same indicator as filters are additive. Try a separate alert for each opposing filter instead.", "Cannot create alert") { okButton { } }.show()
                } else {
                    alert(topic.formattedName, "Confirm add Market Alert?", confirmAddMarketAlertDialog(topic)).show()
                }
            } else {
                val topic = Topic(topic)
                alert(topic.formattedName, "Confirm remove Market Alert?", confirmRemoveMarketAlertDialog(topic)).show()
            }
        }
    }

    /**
     * Stores the page's full favourites list and logs whether the pair was saved (saved == 1) or
     * removed.
     */
    private fun onFavsChanged(favs: String, pair: String, saved: Int) {
        model.favs = favs
        Log.d(TAG, "onFavsChanged: " + favs)
        logEvent("select_item", "content_type" to (if (saved == 1) "saved fav" else "removed fav"), "item_id" to pair)
    }

    /**
     * Stores the interval, then either populates the page from a fresh cached file or starts a
     * download. The download listener handles the new file.
     */
    private fun onTimeIntervalChanged(timeInterval: String) {
        model.timeInterval = timeInterval
        Log.d(TAG, "onTimeIntervalChanged: " + timeInterval)
        // Detect new time interval and check to see about cache
        if(checkDownloadCache(timeInterval)){
            Log.d(TAG, "File already exists for: " + timeInterval)
            dataReady = true
            if(webViewReady){
                populateWebView()
            }
        } else {
            Log.d(TAG, "Downloading new file: " + timeInterval)
            downloadDataFile()
        }
    }

    /**
     * Sets the global theme colours and the dark or light tab and menu icons from the stored
     * dark-mode flag. It then paints the status bar and the main layout in the theme colour. The
     * light status-bar flag is set only for the light theme, so its icons stay readable.
     */
    private fun updateThemeColors(){
        val isDark = model.darkMode == 1

        if((isDark)){
            MDGlobals.themeClr = R.color.colorBgDarkTheme
            MDGlobals.textClr = R.color.colorTextDarkTheme
            MDGlobals.isDarkMode = isDark
            radio_usd.foreground = ContextCompat.getDrawable(this, R.drawable.ic_dollar_circle_darkmode)
            radio_btc.foreground = ContextCompat.getDrawable(this, R.drawable.ic_btc_circle_darkmode)
            radio_favs.foreground = ContextCompat.getDrawable(this, R.drawable.ic_heart_circle_darkmode)
            btn_menu.foreground = ContextCompat.getDrawable(this, R.drawable.ic_menu_bars_darkmode)
        } else {
            MDGlobals.themeClr = R.color.colorBg
            MDGlobals.textClr = R.color.colorText
            MDGlobals.isDarkMode = isDark
            radio_usd.foreground = ContextCompat.getDrawable(this, R.drawable.ic_dollar_circle)
            radio_btc.foreground = ContextCompat.getDrawable(this, R.drawable.ic_btc_circle)
            radio_favs.foreground = ContextCompat.getDrawable(this, R.drawable.ic_heart_circle)
            btn_menu.foreground = ContextCompat.getDrawable(this, R.drawable.ic_menu_bars)
        }
        // Status bar customization here
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, MDGlobals.themeClr)
        // dark statusbar
        val decorView: View = window.decorView
        decorView.systemUiVisibility = if (!isDark) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
        // layout
        main_view_layout.setBackgroundColor(window.statusBarColor)
    }
}
