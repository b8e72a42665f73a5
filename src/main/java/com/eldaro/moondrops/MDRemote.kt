/*
 * Reads and writes per-user Firestore documents for profiles, subscriptions and coin alerts, each
 * keyed by the user ID in a collection named in MDGlobals. Writes send partial maps with merge or
 * field-level array operations, so fields left out of a map keep their stored values. Reads turn
 * each document's raw map into UserProfile, UserSubscriptionModel or CoinAlertTopic values, using
 * defaults for missing or mistyped fields. Results come back asynchronously through Firestore task
 * listeners, either to a completion callback or only to the log. Every call goes through the
 * lazily built fbFirestore, whose first access turns on offline persistence before any request is
 * made.
 */
package com.eldaro.moondrops

import android.content.Context
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson

/**
 * Single shared instance; every method is stateless apart from the lazily created Firebase handles
 * declared at the bottom.
 */
object MDRemote {

    //-----------------------------------------------------------
    // MD Remote Datastore| Firestore implementation
    //-----------------------------------------------------------

    //------------------------------------------------------------------
    // Profile DB
    //------------------------------------------------------------------
    fun saveProfile(userProfile: UserProfile) {
        // Scalar fields overwrite their stored values, while arrayUnion appends fcmToken to the
        // tokens array only if an equal string is not already there, so tokens collects each
        // device's token once; date is the client clock, not a server timestamp.
        val data = hashMapOf(
                "user_id" to userProfile.userID,
                "email" to userProfile.email,
                "device_token_a" to userProfile.deviceToken,
                "fcm_token_a" to userProfile.fcmToken,
                "date" to Timestamp.now(),
                "subscription_status_a" to userProfile.subscriptionStatus,
                "subscription_expire_a" to Timestamp(userProfile.subscriptionExpire),
                "tokens" to FieldValue.arrayUnion(userProfile.fcmToken)
        )

        // Merge creates the document when it is missing and keeps any stored fields that are not
        // in the map; the outcome is only logged, so callers cannot react to a failed write.
        fbFirestore.collection(MDGlobals.usersCollection).document(userProfile.userID)
                .set(data, SetOptions.merge())
                .addOnSuccessListener {
                    Log.d(TAG, "MDRemote profile successfully written! ${userProfile.userID} ${userProfile.email}")
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "saveProfile: Error writing profile document", e)
                }
    }

    /**
     * update fails when the user document does not exist, and in that case completion gets false;
     * arrayRemove deletes every copy of token and still succeeds when the token was never present.
     */
    fun removeDeviceToken(token: String, userID: String, completion: (Boolean) -> Unit) {
        // remove token from profile
        val logString = "Remove token to remote profile: {$userID}, " +
                "token: {$token}"

        // The braces in logString are literal text around the values, so userID "u1" logs as
        // "{u1}".
        Log.d(TAG, logString)

        fbFirestore.collection(MDGlobals.usersCollection).document(userID)
                .update("tokens", FieldValue.arrayRemove(token))
                .addOnSuccessListener {
                    Log.d(TAG, "MDRemote remove token successfully written! $userID")
                    completion(true)
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "removeDeviceToken: Error writing remote token", e)
                    completion(false)
                }
    }

    //-----------------------------------------------------------
    // User Profile DB
    //-----------------------------------------------------------
    fun retrieveProfile(userID: String, completion: (UserProfile?) -> Unit) {
        Log.d(TAG, "\n *** Retrieving remote user profile")

        fbFirestore.collection(MDGlobals.usersCollection).document(userID)
                .get()
                .addOnSuccessListener { document ->
                    var profile: UserProfile? = null

                    // A missing document still arrives as a snapshot whose data is null, so in
                    // that case completion receives null through the inner check and the "No such
                    // document" branch is not reached.
                    if (document != null) {
                        val data: Map<String, Any>? = document.data
                        if (data != null) {
                            // Reads the stored user_id instead of the parameter, so a document
                            // without that field yields an empty ID even though it was fetched by
                            // a real one.
                            val userID = data["user_id"] as? String ?: ""
                            val email = data["email"] as? String ?: ""
                            // A missing or non-string email becomes "", which also marks the
                            // profile as email-less.
                            val emailLess = email.isEmpty()

                            val fcmToken = data["fcm_token_a"] as? String ?: ""
                            val deviceToken = data["device_token_a"] as? String ?: ""
                            // Firestore returns whole numbers as Long, so the Long cast matches;
                            // the value is then narrowed with toInt, for example 2L becomes 2.
                            val subscriptionStatus = data["subscription_status_a"] as? Long ?: 0
                            // A missing or mistyped expiry falls back to Timestamp(0, 0), the Unix
                            // epoch, so the result is always a non-null Date.
                            val subscriptionExpire = (data["subscription_expire_a"] as? Timestamp
                                    ?: Timestamp(0, 0)).toDate()
                            val deviceTokens = data["tokens"] as? ArrayList<String> ?: ArrayList()

                            profile = UserProfile(userID, email, emailLess, fcmToken,
                                    deviceToken, subscriptionStatus.toInt(), subscriptionExpire, deviceTokens)

                            Log.d(TAG, "converted map to UserProfile: $profile")
                        }
                    } else {
                        Log.d(TAG, "retrieveProfile: No such document")
                    }

                    // Completion runs exactly once per successful fetch, with either the converted
                    // profile or null.
                    completion(profile)
                }
                .addOnFailureListener { exception ->
                    Log.d(TAG, "retrieveProfile: get failed with ", exception)
                    completion(null)
                }
    }

    //-----------------------------------------------------------------
    // Subscriptions DB
    //-----------------------------------------------------------------
    fun retrieveSubscriptions(userID: String, completion: (UserSubscriptionModel?) -> Unit) {
        Log.d(TAG, "\n *** Retrieving remote subscriptions")

        fbFirestore.collection(MDGlobals.subscriptionsCollection).document(userID)
                .get()
                .addOnSuccessListener { document ->

                    var userSubscription: UserSubscriptionModel? = null
                    if (document != null) {
                        Log.d(TAG, "retrieveSubscriptions: DocumentSnapshot data: ${document.data}")
                        val data: Map<String, Any>? = document.data
                        if (data != null) {
                            // status defaults to 0 when absent or not stored as a whole number,
                            // the same convention as subscription_status_a in profiles.
                            val status = data["status"] as? Long ?: 0
                            val maxDevices = data["max_devices"] as Long
                            // Missing expiry falls back to the Unix epoch, as in retrieveProfile.
                            val expire = (data["expire"] as? Timestamp ?: Timestamp(0, 0)).toDate()
                            val transaction = data["transaction"] as? String ?: ""

                            userSubscription = UserSubscriptionModel(maxDevices.toInt(), status.toInt(), expire, transaction)

                            Log.d(TAG, "$status, $expire ${data["expire"]} ${data["max_devices"]}")
                            Log.d(TAG, "converted to UserSubscriptionModel: $userSubscription")
                        }
                    } else {
                        Log.d(TAG, "retrieveSubscriptions: No such document")
                    }

                    // Null here means either no document or no data; a failed fetch also gives
                    // null, so callers cannot tell them apart.
                    completion(userSubscription)
                }
                .addOnFailureListener { exception ->
                    Log.d(TAG, "retrieveSubscriptions: get failed with ", exception)
                    completion(null)
                }
    }

    /**
     * Only status and date are written; merge keeps max_devices, expire and transaction as already
     * stored, so the model's other values are not persisted by this call.
     */
    fun saveSubscriptions(model: UserSubscriptionModel, userID: String) {
        Log.d(TAG, "\n *** Saving remote subscriptions {$model}")

        // Create a Map
        val data = HashMap<String, Any?>()
        data["status"] = model.status
        data["date"] = Timestamp.now()

        fbFirestore.collection(MDGlobals.subscriptionsCollection).document(userID)
                .set(data, SetOptions.merge())
                .addOnSuccessListener {
                    Log.d(TAG, "MDRemote subscription successfully written! $userID")
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "saveSubscriptions: Error writing subscription document", e)
                }
    }

    //------------------------------------------------------------------
    // Alerts DB
    //------------------------------------------------------------------
    fun saveCustomCoinAlert(coinAlert: CoinAlertTopic, userID: String, userToken: String, completion: (Boolean, errorDesc: String?) -> Unit) {
        // Field key format: interval_exchange
        val rawTopic = "${coinAlert.timeInterval}_${coinAlert.exchange}"
        // The field key joins interval and exchange and is lowercased, for example "1H" and
        // "Binance" give "1h_binance"; retrieveCoinAlerts rebuilds the topic from this key.
        val topic = rawTopic.toLowerCase()

        Log.d(TAG, "save custom alert group/id $topic for $userID")

        // Create a Map for the alert
        val alert = HashMap<String, Any?>()
        // Indicators are joined with underscores, so ["rsi", "macd"] is stored as "rsi_macd".
        alert["indicators"] = coinAlert.indicators.joinToString(separator = "_")
        alert["pairs"] = coinAlert.pairs
        alert["group"] = coinAlert.group
        alert["token"] = userToken

        // arrayUnion adds this alert map under the topic field only if an equal map is not already
        // present, and merge leaves the other topic fields of the document untouched.
        fbFirestore.collection(MDGlobals.alertsCollection).document(userID)
                .set(mapOf(topic to FieldValue.arrayUnion(alert)), SetOptions.merge())
                .addOnSuccessListener {
                    Log.d(TAG, "MDRemote coin alert successfully written! $userID")
                    completion(true, null)
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "coin alert: Error writing coin alert document", e)
                    completion(false, e.localizedMessage)
                }
    }

    fun removeCustomCoinAlert(coinAlert: CoinAlertTopic, userID: String, userToken: String, completion: (Boolean, errorDesc: String?) -> Unit) {
        // Field key format: interval_exchange
        val rawTopic = "${coinAlert.timeInterval}_${coinAlert.exchange}"
        val topic = rawTopic.toLowerCase()

        Log.d(TAG, "remove custom alert group/id $topic for $userID")

        // Create a Map for the alert
        val alert = HashMap<String, Any?>()
        alert["indicators"] = coinAlert.indicators.joinToString(separator = "_")
        alert["pairs"] = coinAlert.pairs
        alert["group"] = coinAlert.group
        alert["token"] = userToken

        // arrayRemove deletes only elements equal to the whole map, so indicators, pairs, group
        // and token must all match what was saved; a map that matches nothing still reports
        // success.
        fbFirestore.collection(MDGlobals.alertsCollection).document(userID)
                .set(mapOf(topic to FieldValue.arrayRemove(alert)), SetOptions.merge())
                .addOnSuccessListener {
                    Log.d(TAG, "MDRemote coin alert successfully removed! $userID")
                    completion(true, null)
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "coin alert: Error writing coin alert document", e)
                    completion(false, e.localizedMessage)
                }
    }

    // Retrieve custom coin alerts
    fun retrieveCoinAlerts(userID: String, userToken: String, completion: (result: ArrayList<CoinAlertTopic>?, documentsCount: Int?) -> Unit) {
        Log.d(TAG, "\n *** Retrieving remote coin alerts")

        fbFirestore.collection(MDGlobals.alertsCollection).document(userID)
                .get()
                .addOnSuccessListener { document ->

                    var coinAlerts: ArrayList<CoinAlertTopic> = ArrayList()
                    // count tallies every stored alert, including those saved with other tokens,
                    // while coinAlerts keeps only this token's; with three stored alerts and one
                    // matching, the list has one element and count is 3.
                    var count = 0
                    if (document != null) {
                        Log.d(TAG, "retrieveCoinAlerts: DocumentSnapshot data: ${document.data}")

                        val data: Map<String, Any>? = document.data
                        if (data != null) {
                            // Every top-level field is treated as a topic key holding an array of
                            // alert maps; a value that is not an array contributes nothing.
                            for (item in data) {
                                val documentID = item.key
                                // Underscores become dots, so the key "1h_binance" becomes
                                // "1h.binance".
                                val timeInterval = documentID.replace("_", ".")

                                val alerts = item.value as? ArrayList<HashMap<String, String>> ?: ArrayList()
                                for (topicParts in alerts) {
                                    count++

                                    // Pair elements
                                    val category = topicParts["group"] ?: ""
                                    val indicators = topicParts["indicators"] ?: ""
                                    val pairs = topicParts["pairs"] ?: ""
                                    val token = topicParts["token"] ?: ""

                                    // Build topic name
                                    val topic = "$timeInterval.$indicators.$category.$pairs"
                                    // The topic is uppercased: "1h.binance", "rsi_macd", group "g"
                                    // and pairs "btcusdt" give "1H.BINANCE.RSI_MACD.G.BTCUSDT",
                                    // the string passed to the CoinAlertTopic constructor.
                                    val topicMsg = topic.toUpperCase()

                                    // Only alerts saved with the caller's token are returned, so
                                    // other devices' alerts on the same account are counted but
                                    // not listed.
                                    if (token == userToken) {
                                        coinAlerts.add(CoinAlertTopic(topicMsg))
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "retrieveCoinAlerts: No such document")
                    }

                    // A missing document gives an empty list and a count of 0; null for both
                    // values means the fetch itself failed.
                    completion(coinAlerts, count)
                }
                .addOnFailureListener { exception ->
                    Log.d(TAG, "retrieveSubscriptions: get failed with ", exception)
                    completion(null, null)
                }
    }

    fun deleteCoinAlerts(userID: String, completion: (Boolean, errorDesc: String?) -> Unit) {
        Log.d(TAG, "\n *** Delete remote coin alerts")

        // Deletes the user's whole alerts document, so alerts for every topic and every token go
        // at once; deleting a document that does not exist still succeeds.
        val docRef = fbFirestore.collection(MDGlobals.alertsCollection).document(userID)

        docRef.delete()
                .addOnSuccessListener {
                    completion(true, null)
                }
                .addOnFailureListener { exception ->
                    Log.d(TAG, "retrieveSubscriptions: get failed with ", exception)
                    completion(false, exception.localizedMessage)
                }

    }

    //-----------------------------------------------------------
    // JSON epilogue
    //-----------------------------------------------------------
    val gson: Gson by lazy { Gson() }

    /**
     * Serializes any receiver with the shared Gson instance; as a member extension of this object,
     * it is only reachable where MDRemote is the implicit receiver.
     */
    val Any.json : String? get() = gson.toJson(this)

    //-----------------------------------------------------------
    // Firebase Core
    //-----------------------------------------------------------
    val fbAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    val fbStorage: StorageReference by lazy { FirebaseStorage.getInstance().reference }
    /**
     * Settings must be applied before the instance serves its first request, so the lazy block
     * applies them on first access, before any method here can use the database.
     */
    val fbFirestore: FirebaseFirestore by lazy {

        val db = FirebaseFirestore.getInstance()
        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
        db.firestoreSettings = settings

        db
    }

    private val TAG = "MDRemote"

    /**
     * Only logs; Firebase objects are still created lazily on first use, not here.
     */
    fun init(context: Context) {
        Log.d(TAG, "MDRemote init")
    }
}
