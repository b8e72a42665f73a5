package com.eldaro.moondrops

import java.util.Date

/**
 * A web subscription from the subscriptions collection: status 0 is inactive, 1 or 2 active until
 * expire, on at most maxDevices devices.
 */
data class UserSubscriptionModel(var maxDevices: Int,
                                 var status: Int,
                                 var expire: Date,
                                 var transaction: String)
