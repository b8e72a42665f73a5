// Test-only controls for the Play Billing stand-in (this package stands in for the Google Play
// Billing Library 3.x, which no registry reachable here serves). The stand-in answers UNPAID; a
// test uses these calls to hold a paid purchase, to play "the user completed the purchase flow",
// and to reset. The app must never call anything here. The receipt-server stand-in reads
// heldPurchase(token) to decide whether a token is paid.
package com.android.billingclient.api;

import androidx.annotation.Nullable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Static test controls and shared state of the billing stand-in. */
public final class BillingStandIn {
    private static final String CATALOGUE_RESOURCE = "/billing-catalog.json";

    private static final class Held {
        final String skuType;
        Purchase purchase;

        Held(String skuType, Purchase purchase) {
            this.skuType = skuType;
            this.purchase = purchase;
        }
    }

    private static final List<Held> held = new ArrayList<>();
    private static BillingClient latestClient;
    private static BillingFlowParams lastLaunchedFlow;
    private static Map<String, SkuDetails> catalogue;
    @Nullable private static BillingResult setupFailure;

    private BillingStandIn() {}

    // ---- test-facing calls ----

    /**
     * Builds the JSON of a paid (purchaseState 1), auto-renewing, unacknowledged purchase with a
     * fresh token, wrapped as a Purchase with the given signature. It is not held until hold().
     */
    public static Purchase paidPurchase(String packageName, String sku, long purchaseTime, String signature) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.standin-" + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", 1);
            json.put("purchaseToken", "token-" + UUID.randomUUID());
            json.put("autoRenewing", true);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a subscription purchase as paid: queries return it and its token counts as paid. */
    public static void hold(Purchase purchase) {
        hold(BillingClient.SkuType.SUBS, purchase);
    }

    /** Holds a purchase of the given type as paid. */
    public static synchronized void hold(@BillingClient.SkuType String skuType, Purchase purchase) {
        held.add(new Held(skuType, purchase));
    }

    /** Delivers a purchase-flow result to the listener of the most recently built client. */
    public static void deliver(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        BillingClient client;
        synchronized (BillingStandIn.class) {
            client = latestClient;
        }
        if (client == null) {
            throw new IllegalStateException("No BillingClient has been built yet.");
        }
        client.deliverToListener(billingResult, purchases);
    }

    /** The parameters of the last accepted launchBillingFlow call, or null. */
    public static synchronized BillingFlowParams lastLaunchedFlow() {
        return lastLaunchedFlow;
    }

    /** All held purchases, of every type (acknowledgement shows in isAcknowledged()). */
    public static synchronized List<Purchase> heldPurchases() {
        List<Purchase> out = new ArrayList<>();
        for (Held h : held) {
            out.add(h.purchase);
        }
        return out;
    }

    /** The held purchase with this token, or null if the token is not held (not paid). */
    @Nullable
    public static synchronized Purchase heldPurchase(String purchaseToken) {
        for (Held h : held) {
            if (h.purchase.getPurchaseToken().equals(purchaseToken)) {
                return h.purchase;
            }
        }
        return null;
    }

    /** Makes every later startConnection finish with this result (null: OK again), as when Play is unavailable. */
    public static synchronized void failSetup(@Nullable BillingResult result) {
        setupFailure = result;
    }

    /** Forgets held purchases, the last launched flow, the latest client and a setup failure. */
    public static synchronized void reset() {
        setupFailure = null;
        held.clear();
        lastLaunchedFlow = null;
        latestClient = null;
    }

    // ---- used by BillingClient ----

    @Nullable
    static synchronized BillingResult setupFailure() {
        return setupFailure;
    }

    static synchronized void setLatestClient(BillingClient client) {
        latestClient = client;
    }

    static synchronized void recordLaunchedFlow(BillingFlowParams params) {
        lastLaunchedFlow = params;
    }

    static synchronized List<Purchase> heldPurchases(String skuType) {
        List<Purchase> out = new ArrayList<>();
        for (Held h : held) {
            if (h.skuType.equals(skuType)) {
                out.add(h.purchase);
            }
        }
        return out;
    }

    static synchronized List<PurchaseHistoryRecord> heldHistory(String skuType) {
        List<PurchaseHistoryRecord> out = new ArrayList<>();
        for (Held h : held) {
            if (h.skuType.equals(skuType)) {
                try {
                    out.add(new PurchaseHistoryRecord(h.purchase.getOriginalJson(), h.purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    /** Marks the held purchase with this token acknowledged; false if no such purchase is held. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (Held h : held) {
            if (h.purchase.getPurchaseToken().equals(purchaseToken)) {
                try {
                    JSONObject json = new JSONObject(h.purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    h.purchase = new Purchase(json.toString(), h.purchase.getSignature());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    /** Products of /billing-catalog.json by product id, or null if it is missing or unreadable. */
    @Nullable
    static synchronized Map<String, SkuDetails> catalogue() {
        if (catalogue == null) {
            try (InputStream in = BillingStandIn.class.getResourceAsStream(CATALOGUE_RESOURCE)) {
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                JSONArray products = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                        .getJSONArray("products");
                Map<String, SkuDetails> byId = new LinkedHashMap<>();
                for (int i = 0; i < products.length(); i++) {
                    SkuDetails details = new SkuDetails(products.getJSONObject(i).toString());
                    byId.put(details.getSku(), details);
                }
                catalogue = Collections.unmodifiableMap(byId);
            } catch (IOException | JSONException e) {
                return null;
            }
        }
        return catalogue;
    }
}
