// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing
// Library 3.x). The Play Billing library is not served by any registry reachable here, so only the
// members the app calls are written.
package com.android.billingclient.api;

/** Told when a connection started by BillingClient.startConnection is set up or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
