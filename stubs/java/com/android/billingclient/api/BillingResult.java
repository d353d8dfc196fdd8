// Stand-in for Google Play Billing (BillingResult), which is not served.
package com.android.billingclient.api;

public final class BillingResult {
    private final int mResponseCode;
    /**
     * Unlike Play Billing, this stub has no getDebugMessage.
     */
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{" + mResponseCode + ", " + mDebugMessage + "}";
    }
}
