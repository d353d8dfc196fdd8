/*
 * Wraps the Play Billing client for one Activity. It launches purchase flows for fixed in-app
 * product ids, queries owned purchases and product details, consumes purchase tokens, and reports
 * results to a BillingUpdatesListener. Each request goes through executeServiceRequest, which runs
 * it at once when connected or connects first and runs it on successful setup. A tone purchase
 * first stores the Tone in mTone. When the purchase arrives, the tone is recorded on the backend
 * and tones are resynced on an io thread, and only then is the listener told and the token
 * consumed. Product details from queryPurchases are published through skuDetailList.
 */
package bralelix.renvivex.tonestore;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.backend2.purchasedToneApi.PurchasedToneApi;
import bralelix.renvivex.backend2.purchasedToneApi.model.PurchasedTone;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.ToneManager;

import timber.log.Timber;

public class BillingManager implements PurchasesUpdatedListener {


    //region Attributes (Public Static)
    private static final String TAG = "BillingManager";
    public static final String PREMIUM_TONE_PRODUCT_ID = "1";
    public static final String PREMIUM_NOTIFICATION_PRODUCT_ID = "3";
    public static final String UNLIMITED_ALL_FAMILY_ID = "1920";
    public static final String UNLIMITED_ALL_FAMILY_UPGRADE_ID = "1921";
    public static final String YOUR_VOICE_PA_FEATURE_PRODUCT_ID = "2";

    private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
    public static final String FILL_UP_50_ID = "fill_up_50";
    public static final String UNLIMITED_NOTIFICATIONS_ID = "unlimited_notifications";
    public static final String UNLIMITED_ALL_ID = "unlimited_everything";
    /**
     * Stored in mBillingClientResponseCode until the first setup result replaces it.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    //endregion

    //region Attributes (Private)
    private BillingClient mBillingClient;
    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Emptied each time a purchase query succeeds.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Set true only on an OK setup result and false on disconnect; executeServiceRequest uses it
     * to choose between running now and reconnecting.
     */
    private boolean mIsServiceConnected;
    /**
     * Created lazily on first consumption. A token stays in the set after consumption, so each
     * token is consumed at most once per manager.
     */
    private Set<String> mTokensToBeConsumed;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Written with postValue from billing callbacks, so observers get the value on the main thread
     * whatever thread set it.
     */
    private MutableLiveData<List<SkuDetails>> skuDetailList;
    /**
     * The tone waiting for a purchase, set by buyTone or getTone and read when the purchase result
     * or sync runs.
     */
    private Tone mTone;
    //endregion

    //region Methods (Public)
    public BillingManager(final Activity activity, final BillingUpdatesListener updatesListener) {
        Timber.d("Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The connection is not opened here; startServiceConnection opens it on the first request.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        skuDetailList = new MutableLiveData<>();
        Timber.d("Starting setup.");
    }

    @SuppressWarnings("ConstantConditions")
    public void buyFillUp50() {
        // Each buy method goes through the two-argument initiatePurchaseFlow, which opens a fresh
        // connection before launching.
        initiatePurchaseFlow(FILL_UP_50_ID, BillingClient.SkuType.INAPP);
    }

    @SuppressWarnings("ConstantConditions")
    public void buyUnlimited() {
        initiatePurchaseFlow(UNLIMITED_NOTIFICATIONS_ID, BillingClient.SkuType.INAPP);
    }

    @SuppressWarnings("ConstantConditions")
    public void buyUnlimitedAll() {
        initiatePurchaseFlow(UNLIMITED_ALL_ID, BillingClient.SkuType.INAPP);
    }

    @SuppressWarnings("ConstantConditions")
    public void buyUnlimitedAllFamily() {
        initiatePurchaseFlow(UNLIMITED_ALL_FAMILY_ID, BillingClient.SkuType.INAPP);
    }

    @SuppressWarnings("ConstantConditions")
    public void buyUnlimitedAllFamilyUpgrade() {
        initiatePurchaseFlow(UNLIMITED_ALL_FAMILY_UPGRADE_ID, BillingClient.SkuType.INAPP);
    }

    public MutableLiveData<List<SkuDetails>> getSkuDetailList() {
        return skuDetailList;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                for (Purchase purchase : purchases) {
                    Timber.e("onPurchasesUpdated: Order made!!: %s", purchase.getOrderId());
                    // Purchases in any other state, such as pending, are skipped, so the listener
                    // is not called for them in this loop.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                    List<String> skus = purchase.getSkus();
                    // Tone purchases with a tone pending are recorded and synced first, and the
                    // token is then consumed so the tone product can be bought again. Any other
                    // item notifies the listener right away. The listener gets the whole list once
                    // per item, so two purchased items mean two calls.
                    if (skus.contains(PREMIUM_TONE_PRODUCT_ID) && mTone != null)
                        handleTonePurchase().observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        purchaseSucceeded ->
                                        {
                                            mBillingUpdatesListener.onPurchasesUpdated(purchases);
                                            consumeAsync(purchase.getPurchaseToken());
                                        });
                    else mBillingUpdatesListener.onPurchasesUpdated(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                Timber.i("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                // On cancellation the list passed on may be null.
                mBillingUpdatesListener.onPurchasesUpdated(purchases);
                break;
            default:
                // handle all other response codes.
                Timber.w("onPurchasesUpdated() got unknown resultCode: %s", responseCode);
                mBillingUpdatesListener.onPurchasesUpdated(purchases);
                break;
        }
    }

    /**
     * Start a startServiceConnection with Google Play
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                Timber.d("Setup finished. Response code: %s", result.getResponseCode());
                // executeOnSuccess runs only on an OK result; on failure the queued request is
                // dropped and not retried.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else Timber.e("onBillingSetupFinished: %s", "Billing response was not OK");
                // Recorded whatever the outcome, replacing the not-initialized sentinel.
                mBillingClientResponseCode = result.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes here; the next executeServiceRequest reconnects.
                mIsServiceConnected = false;
            }
        });
    }

    public void buyTone(Tone tone) {
        // mTone must be set before the flow starts so onPurchasesUpdated can route the result to
        // handleTonePurchase.
        mTone = tone;
        initiatePurchaseFlow(PREMIUM_TONE_PRODUCT_ID, BillingClient.SkuType.INAPP);
    }



    /**
     * Records a tone without any billing flow. The listener then receives null instead of a
     * purchase list.
     */
    public void getTone(Tone tone) {
        // Register the tone as purchased and synchronize tones before notifying the listener.
        mTone = tone;
        handleTonePurchase().observeOn(AndroidSchedulers.mainThread()).subscribe(purchaseSucceeded -> {
            mBillingUpdatesListener.onPurchasesUpdated(null);
        });
    }

    private Single<Boolean> handleTonePurchase() {
        // The backend insert blocks on the io scheduler, and the Single emits whatever syncTones
        // emits. If the upload throws, the Single errors and the success callbacks never run.
        return Single.<Boolean>create(emitter -> {
            // Wait until purchase is set before
            // continuing process.
            uploadPurchaseToCloud(mTone);

            // Wait for tones to synchronize before continuing process.
            ToneManager
                    .syncTones(mActivity.getApplicationContext())
                    .subscribe(emitter::onSuccess);
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Store that the tone has been purchased
     */
    private void uploadPurchaseToCloud(final Tone mTone) throws IOException {
        // This needs a stored setting that holds the account name to record the purchase under.
        String accountName = Database.getInstance(getContext())
                .getSetting()
                .getAccountName();

        // The credential is fetched synchronously, so this must run off the main thread, as
        // handleTonePurchase makes it do.
        PurchasedToneApi.Builder purchasedTonesBuilder =
                new PurchasedToneApi.Builder(AndroidHttp.newCompatibleTransport(), new
                        AndroidJsonFactory(), AuthManager.getInstance(getContext())
                        .getCredentialSynchronous()).setRootUrl(bralelix.renvivex.Helpers.Constants.backendUrl("https://backend.example/_ah/api/"));

        PurchasedToneApi purchasedTones = purchasedTonesBuilder.build();
        PurchasedTone purchasedTone = new PurchasedTone();
        purchasedTone.setToneId(mTone.getId());
        purchasedTone.setUser(accountName);
        // execute() makes the blocking HTTP insert call.
        purchasedTones.insert(purchasedTone).execute();
    }

    /**
     * Method for initiating a purchase flow without existing SKUs
     *  @param sku The SKU getting purchased.
     *  @param itemType SKU type, e.g. "inapp".
     *
     */
    public void initiatePurchaseFlow(final String sku, final String itemType) {
        // A new connection is started even when one already exists. After setup the flag is true,
        // so the nested call's request runs at once.
        startServiceConnection(() -> {
            Timber.d("Setup successful. Buying product...");
            initiatePurchaseFlow(sku, null, itemType);
        });
    }

    /**
     * Method for initiating a purchase flow with optional SKUs to replace
     *
     * @param sku                     The SKU getting purchased.
     * @param oldSkus                 SKUs getting replaced.
     * @param itemType                SKU type, e.g. "inapp".
     */
    public void initiatePurchaseFlow(final String sku, final ArrayList<String> oldSkus,
                                     @SuppressWarnings("SameParameterValue") final String itemType) {
        executeServiceRequest(() -> {
            Timber.d("Launching in-app purchase flow. Replace old SKU? "
                    + (oldSkus != null));

            // launchBillingFlow needs SkuDetails, so the single product is queried first.
            List<String> skuList = new ArrayList<> ();
            skuList.add(sku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(itemType);
            mBillingClient.querySkuDetailsAsync(
                    params.build(), (billingResult, skuDetailsList) ->
                    {
                        // An unknown product id or a failed query returns here silently, and no
                        // flow is launched.
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) return;
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails).build();
                        BillingResult responseCode =
                                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
                        // For an item already owned, a Purchase is built from JSON holding only
                        // the productId, for example {"productId":"1"}. It is passed on with the
                        // ITEM_ALREADY_OWNED result, so onPurchasesUpdated takes its default
                        // branch and only notifies the listener.
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            try {
                                PurchaseDto purchaseDto = new PurchaseDto(sku);
                                Gson gson = new Gson();
                                String jsonPurchase = gson.toJson(purchaseDto);
                                Purchase purchase = new Purchase(jsonPurchase, "signature");
                                onPurchasesUpdated(responseCode, Arrays.asList(purchase));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        });
    }

    public Context getContext() {
        return mActivity;
    }


    /**
     * Clean up the BillingClient object
     */
    public void destroy() {
        Timber.d("Destroying the manager.");

        // The connection is ended and the client released only when the client is ready; otherwise
        // mBillingClient is kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            // A token already in the set returns here, so repeated calls never consume the same
            // token twice.
            Timber.i("Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);
    
        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = (resultCode, token) -> {
            // The listener gets the token and the raw response code whether or not the consumption
            // succeeded.
            mBillingUpdatesListener.onConsumeFinished(token, resultCode.getResponseCode());
        };
    
        // Creating a runnable from the request to use it inside our connection retry policy below
        final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // Consumption goes through executeServiceRequest, so it reconnects first if the service
        // was disconnected.
        executeServiceRequest(() -> mBillingClient.consumeAsync(params, onConsumeListener));
    }

    private void handlePurchase(Purchase purchase) {
        Timber.d("Got a verified purchase: " + purchase);
        mPurchases.add(purchase);
    }
    //endregion

    //region Methods (Private)
    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // This also covers a manager already destroyed, once destroy has set the client to
            // null.
            Timber.w("Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Timber.d("Query inventory was successful.");
        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        // Query results arrive with an OK code, so each owned purchased item takes the OK branch.
        // Tone items among them get the backend and sync handling only if mTone is set.
        onPurchasesUpdated(result, purchases);
    }
    
    public void queryPurchases() {
        executeServiceRequest(() -> {
            long time = System.currentTimeMillis();
            // The purchase query and the details query below are issued together, and their
            // callbacks may arrive in either order.
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (responseCode, purchases) ->
            {
                Timber.i("Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                onQueryPurchasesFinished(responseCode, purchases);
            });
            // Query the details of the in-app products
            List skuList = Arrays.asList(FILL_UP_50_ID, UNLIMITED_NOTIFICATIONS_ID,
                    UNLIMITED_ALL_ID, UNLIMITED_ALL_FAMILY_ID, UNLIMITED_ALL_FAMILY_UPGRADE_ID);
            // These are the five product ids whose details fill skuDetailList.
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(skuList)
                    .build();
            mBillingClient.querySkuDetailsAsync(params, getSkuDetails());
        });
    }

    private SkuDetailsResponseListener getSkuDetails() {
        return (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }
            // A non-OK result leaves the last published list unchanged.
            skuDetailList.postValue(skuDetailsList);
        };
    }

    /**
     * Run the request right away if the billing service is connected, otherwise connect first
     * and run it once the connection succeeds
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable);
        }
    }

    /**
     * Interface to listen for updates about purchases history or for purchases consumption finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }
    //endregion

    private class PurchaseDto {
        /**
         * Gson writes this field under the key "productId", which is the field a Purchase reads
         * its product from.
         */
        String productId;

        public PurchaseDto(String sku) {
            super();
            this.productId = sku;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }
    }
}
