// Stand-in for Google Play Billing (BillingClient), which is not served. It talks to StandInStore
// instead of Play: the connection always succeeds, product details come from the store's table,
// and a purchase flow shows nothing and ends USER_CANCELED unless a test queued a purchase
// (StandInStore.setNextPurchase). Listeners are called on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, and the client never talks to Play.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This builds even with no listener and without enablePendingPurchases, where the real
         * library's build throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected (call startConnection)");
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup never fails here; isReady stays false until this task runs on the main looper.
        mMainHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!mReady) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> details = StandInStore.details(params.skus, params.type);
        mMainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Shows no screen; the outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) return disconnected();
        String sku = params.skuDetails.getSku();
        if (StandInStore.owns(sku)) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned: " + sku);
        }
        Purchase purchase = StandInStore.completeFlow(sku);
        mMainHandler.post(() -> {
            if (purchase != null) {
                mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                        Collections.singletonList(purchase));
            } else {
                mPurchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "Purchase not paid"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result;
        if (!mReady) result = disconnected();
        else if (StandInStore.consume(params.purchaseToken)) result = result(BillingResponseCode.OK, "");
        else result = result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase with this token");
        mMainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /** The purchases owned and not yet consumed. */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!mReady) {
            mMainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<Purchase> owned = SkuType.INAPP.equals(skuType)
                ? StandInStore.owned() : Collections.<Purchase>emptyList();
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }
}
