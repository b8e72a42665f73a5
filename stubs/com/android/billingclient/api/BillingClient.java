// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 3.x).
// The Play Billing library is not served by any registry reachable here, so only the members the
// app calls are written. This client talks to no store: it answers UNPAID. Products come from the
// class-path resource /billing-catalog.json; nothing is owned and launchBillingFlow completes
// nothing, unless a test sets that up through BillingStandIn. Callbacks are posted to the main
// looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Entry point to billing: connection, product and purchase queries, purchase flow, acknowledge. */
public class BillingClient {

    /** Product types. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Response codes carried by BillingResult. */
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Features that isFeatureSupported can be asked about. */
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Builds a client; a listener and enablePendingPurchases() are required. */
    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            BillingClient client = new BillingClient(listener);
            BillingStandIn.setLatestClient(client);
            return client;
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    PurchasesUpdatedListener getListener() {
        return listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready; call startConnection first.");
    }

    /** Connects; the listener is told setup finished OK (or the failure a test set), on the main looper. */
    public void startConnection(final BillingClientStateListener stateListener) {
        // Only onBillingSetupFinished is ever called here; the real client also calls
        // onBillingServiceDisconnected when its service connection drops, which this one never
        // does.
        mainHandler.post(() -> {
            BillingResult failure = BillingStandIn.setupFailure();
            ready = failure == null;
            stateListener.onBillingSetupFinished(ready ? result(BillingResponseCode.OK, "") : failure);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        // Subscriptions count as supported whenever the client is ready, without asking the
        // device's Play Store as the real client does.
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature: " + feature);
    }

    /** Purchases currently held (see BillingStandIn) of the given type. */
    public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), BillingStandIn.heldPurchases(skuType));
    }

    /** Describes the requested products found in the catalogue, in the order requested. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult answer;
        final List<SkuDetails> found;
        if (!ready) {
            answer = disconnected();
            found = null;
        } else {
            Map<String, SkuDetails> catalogue = BillingStandIn.catalogue();
            if (catalogue == null) {
                answer = result(BillingResponseCode.ERROR, "Billing catalogue /billing-catalog.json not found or unreadable.");
                found = null;
            } else {
                answer = result(BillingResponseCode.OK, "");
                found = new ArrayList<>();
                for (String sku : params.getSkusList()) {
                    SkuDetails details = catalogue.get(sku);
                    if (details != null && details.getType().equals(params.getSkuType())) {
                        found.add(details);
                    }
                }
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(answer, found));
    }

    /** History records of the purchases currently held of the given type. */
    public void queryPurchaseHistoryAsync(@SkuType String skuType, final PurchaseHistoryResponseListener historyListener) {
        final BillingResult answer;
        final List<PurchaseHistoryRecord> records;
        if (!ready) {
            answer = disconnected();
            records = null;
        } else {
            answer = result(BillingResponseCode.OK, "");
            records = BillingStandIn.heldHistory(skuType);
        }
        mainHandler.post(() -> historyListener.onPurchaseHistoryResponse(answer, records));
    }

    /**
     * Accepts the flow (OK) and records it for BillingStandIn.lastLaunchedFlow(); no purchase
     * result is delivered unless a test calls BillingStandIn.deliver.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity argument is never used, whereas the real client opens the Play purchase
        // screen from it.
        if (!ready) {
            return disconnected();
        }
        if (params.getSkuDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set.");
        }
        BillingStandIn.recordLaunchedFlow(params);
        return result(BillingResponseCode.OK, "");
    }

    /** Marks the held purchase with this token acknowledged; ITEM_NOT_OWNED if none is held. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final BillingResult answer;
        if (!ready) {
            answer = disconnected();
        } else if (BillingStandIn.acknowledge(params.getPurchaseToken())) {
            answer = result(BillingResponseCode.OK, "");
        } else {
            answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No held purchase has this token.");
        }
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(answer));
    }

    /** Hands a purchase result to this client's listener (used by BillingStandIn.deliver). */
    void deliverToListener(final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onPurchasesUpdated(billingResult, purchases);
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(billingResult, purchases));
        }
    }
}
