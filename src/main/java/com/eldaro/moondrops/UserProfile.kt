package com.eldaro.moondrops

import java.util.Date

/**
 * The signed-in user, stored locally as JSON (MDStorage) and remotely in the users collection
 * (MDRemote). tokens holds the device tokens of every device signed in to the account.
 */
data class UserProfile(var userID: String,
                       var email: String,
                       var isAnon: Boolean,
                       var fcmToken: String,
                       var deviceToken: String = "",
                       var subscriptionStatus: Int = 0,
                       var subscriptionExpire: Date = Date(),
                       var tokens: ArrayList<String> = ArrayList())
