// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Google Play Billing Library 3.x).
// The Play Billing library is not served by any registry reachable here, so only the members the
// app calls are written.
package com.android.billingclient.api;

import androidx.annotation.Nullable;
import java.util.List;

/** Receives the result of a purchase flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
