// Stand-in for com.android.billingclient.api.PurchaseHistoryRecord (Google Play Billing Library
// 3.x). The Play Billing library is not served by any registry reachable here, so only the members
// the app calls are written. Fields are read from the record's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The most recent purchase of a product, as returned by queryPurchaseHistoryAsync. */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}
