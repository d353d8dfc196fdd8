// Stand-in for Google Play Billing (Purchase), which is not served. A purchase is its JSON:
// orderId, productId (or productIds), purchaseTime, purchaseToken and purchaseState (a
// PurchaseState value; a purchase without one is UNSPECIFIED_STATE, i.e. not paid).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    /**
     * The signature is ignored here; Play Billing keeps it and returns it from getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return mParsedJson.optString("orderId", null);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = mParsedJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
        } else if (mParsedJson.has("productId")) {
            skus.add(mParsedJson.optString("productId"));
        }
        return skus;
    }

    public long getPurchaseTime() {
        return mParsedJson.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken", null);
    }

    /**
     * Play Billing also reports PENDING; this stub turns every value other than PURCHASED, or a
     * missing one, into UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        int state = mParsedJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
        return state == PurchaseState.PURCHASED ? state : PurchaseState.UNSPECIFIED_STATE;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }
}
