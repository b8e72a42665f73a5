package com.eldaro.moondrops

import com.android.billingclient.api.SkuDetails

/**
 * Only subscription SKUs have a period. Formatting is delegated to BillingManager.
 */
fun SkuDetails.displayPeriod(): String {
  return BillingManager.formatPeriod(subscriptionPeriod, false)
}
