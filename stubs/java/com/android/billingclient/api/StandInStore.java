// Part of the Google Play Billing stand-in: the store behind every BillingClient. It holds a small
// product table (sku -> title, price, price in micros; the app's SKUs are listed by default) and
// the purchases the account owns. Nothing is ever bought by default: a purchase flow ends
// USER_CANCELED unless a test has called setNextPurchase for exactly the SKU of the next flow.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInStore {
    private static final Map<String, String> sProducts = new LinkedHashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static String sNextSku;
    private static String sNextToken;
    private static int sOrders;

    static {
        putDefaultProducts();
    }

    private StandInStore() {
    }

    private static void putDefaultProducts() {
        putProduct("1", "Premium tone", "$0.99", 990_000L);
        putProduct("fill_up_50", "50 announcements", "$1.99", 1_990_000L);
        putProduct("unlimited_notifications", "Unlimited announcements", "$4.99", 4_990_000L);
        putProduct("unlimited_everything", "Unlimited everything", "$9.99", 9_990_000L);
        putProduct("1920", "Unlimited everything, family", "$14.99", 14_990_000L);
        putProduct("1921", "Family upgrade", "$4.99", 4_990_000L);
    }

    private static void putProduct(String sku, String title, String price, long priceMicros) {
        try {
            sProducts.put(sku, new JSONObject()
                    .put("productId", sku)
                    .put("type", BillingClient.SkuType.INAPP)
                    .put("title", title)
                    .put("price", price)
                    .put("price_amount_micros", priceMicros)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Test call: the next purchase flow, if it is for sku, ends paid with a purchase carrying
     * purchaseToken. Any next flow uses this up, whatever its SKU.
     */
    public static synchronized void setNextPurchase(String sku, String purchaseToken) {
        sNextSku = sku;
        sNextToken = purchaseToken;
    }

    /** Test call: back to the default products, no owned and no queued purchase. */
    public static synchronized void reset() {
        sProducts.clear();
        putDefaultProducts();
        sOwned.clear();
        sNextSku = null;
        sNextToken = null;
    }

    static synchronized List<SkuDetails> details(List<String> skus, String type) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            String json = sProducts.get(sku);
            if (json == null) continue;
            try {
                SkuDetails row = new SkuDetails(json);
                if (row.getType().equals(type)) details.add(row);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return details;
    }

    static synchronized boolean owns(String sku) {
        for (Purchase purchase : sOwned) {
            if (purchase.getSkus().contains(sku)) return true;
        }
        return false;
    }

    /** Ends a purchase flow for sku: the bought purchase, or null when nothing was paid. */
    static synchronized Purchase completeFlow(String sku) {
        String nextSku = sNextSku;
        String nextToken = sNextToken;
        sNextSku = null;
        sNextToken = null;
        if (nextSku == null || !nextSku.equals(sku) || !sProducts.containsKey(sku)) return null;
        try {
            Purchase purchase = new Purchase(new JSONObject()
                    .put("orderId", "STANDIN." + (++sOrders))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", nextToken)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .toString(), "");
            sOwned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(sOwned);
    }

    /** Consumes the owned purchase with this token; false when there is none. */
    static synchronized boolean consume(String purchaseToken) {
        for (int i = 0; i < sOwned.size(); i++) {
            if (purchaseToken.equals(sOwned.get(i).getPurchaseToken())) {
                sOwned.remove(i);
                return true;
            }
        }
        return false;
    }
}
