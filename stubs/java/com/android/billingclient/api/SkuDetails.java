// Stand-in for Google Play Billing (SkuDetails), which is not served: one row of the stand-in
// store's product table (StandInStore), kept as JSON as Play hands it over.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    SkuDetails(String json) throws JSONException {
        mOriginalJson = json;
        mParsedJson = new JSONObject(json);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    /** The formatted price, e.g. "$0.99". */
    public String getPrice() {
        return mParsedJson.optString("price");
    }

    String getType() {
        return mParsedJson.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
