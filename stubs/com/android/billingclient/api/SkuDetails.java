// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing Library 3.x).
// The Play Billing library is not served by any registry reachable here, so only the members the
// app calls are written. Fields are read from the product's JSON (see billing-catalog.json).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's listing: id, type, price, title, description and subscription period. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * Any JSON object is accepted here, while the library's constructor throws
     * IllegalArgumentException when productId or type is empty.
     */
    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
