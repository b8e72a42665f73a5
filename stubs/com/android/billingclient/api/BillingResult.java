// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library 3.x).
// The Play Billing library is not served by any registry reachable here, so only the members the
// app calls are written, plus a public constructor so tests can build results.
package com.android.billingclient.api;

/** A response code with a debug message. */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage == null ? "" : debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
