// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Google Play Billing Library 3.x).
// The Play Billing library is not served by any registry reachable here, so only the members the
// app calls are written.
package com.android.billingclient.api;

import androidx.annotation.Nullable;
import java.util.List;

/** Receives the answer of querySkuDetailsAsync. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList);
}
