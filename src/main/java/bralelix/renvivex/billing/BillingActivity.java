/*
 * Runs the in-app purchase screen. onCreate builds a BillingView, wires each product's card and
 * button to a matching BillingManager buy call, and fills the button titles with prices when the
 * SKU details LiveData emits. Every buy click first shows one shared progress dialog; the manager
 * later reports back through onPurchasesUpdated. That callback dismisses the dialog, picks the
 * newest purchase, credits the balance or membership flags in PersistentStorage, Database and
 * VoiceSettingsSharedPrefs, consumes the token, pushes registration and token to the backend on a
 * worker thread, and stores the token as the last handled one.
 */
package bralelix.renvivex.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;

import co.renvivex.bralelix.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.RegistrationApi;
import bralelix.renvivex.tonestore.BillingManager;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;

import timber.log.Timber;

@SuppressWarnings("ConstantConditions")
public class BillingActivity extends AppCompatActivity implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "BillingActivity";
    /**
     * Built in onCreate before anything else; it is also the snackbar anchor and the balance
     * observer removed in onDestroy.
     */
    private BillingView mBillingView;
    /**
     * Time window in milliseconds used by isTimeWithinTheLastMinute to decide whether to show the
     * purchased snackbar.
     */
    public static final int FIVE_SECOND = 5000; //5 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBillingView = new BillingView(this);
        Toolbar toolbar = mBillingView.getToolbar();
        toolbar.setTitle("");
        mBillingView.getToolbarTitle().setText(getApplicationContext().getString(R.string.billing_title));
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The buy listeners below read mBillingManager only when clicked, so it is fine that the
        // manager is created after they are attached.
        mBillingView.getEditButton().setOnClickListener(editFamilyMembersListener());

        mBillingView.getFillUp50Button().setOnClickListener(getFillupBuyListener());
        mBillingView.getFillUp50Card().setOnClickListener(getFillupBuyListener());

        mBillingView.getUnlimitedButton().setOnClickListener(getUnlimitedBuyListener());
        mBillingView.getUnlimitedCard().setOnClickListener(getUnlimitedBuyListener());

        mBillingView.getUnlimitedAllButton().setOnClickListener(getUnlimitedAllBuyListener());
        mBillingView.getUnlimitedAllCard().setOnClickListener(getUnlimitedAllBuyListener());

        mBillingView.getUnlimitedAllFamilyCard().setOnClickListener(getUnlimitedAllFamilyBuyListener());
        mBillingView.getUnlimitedAllFamilyButton().setOnClickListener(getUnlimitedAllFamilyBuyListener());
        mBillingView.getUnlimitedAllFamilyUpgradeCard().setOnClickListener(getUnlimitedAllFamilyUpgradeBuyListener());
        mBillingView.getUnlimitedAllFamilyUpgradeButton().setOnClickListener(getUnlimitedAllFamilyUpgradeBuyListener());

        // Subscribes the view to balance changes; it is paired with removeObserver in onDestroy so
        // the activity is not kept alive by the subscription.
        PersistentStorage.subscribeToBalanceObservable(mBillingView, getApplicationContext());

        setContentView(mBillingView);


        mBillingManager = new BillingManager(this, this);
        mBillingManager.getSkuDetailList().observe(this, new Observer<List<SkuDetails>>() {
            @Override
            public void onChanged(List<SkuDetails> skuDetails) {
                setDataBasedOnSkuDetails(skuDetails);
            }
        });
        // Owned purchases are queried here and again in onResume, so the same purchase can reach
        // onPurchasesUpdated more than once.
        mBillingManager.queryPurchases();
    }

    private View.OnClickListener editFamilyMembersListener() {
        return view -> mBillingView.showFamilyMemberDialog();
    }

    private BillingManager mBillingManager;

    /**
     * Runs on each LiveData emission and replaces the button titles with localized prices; SKUs
     * not listed here are ignored, and buttons whose SKU is missing keep their old title.
     */
    private void setDataBasedOnSkuDetails(List<SkuDetails> skuDetails) {
        for (SkuDetails details : skuDetails) {
            //set price
            if (details.getSku().contentEquals("fill_up_50")) {
                mBillingView.getFillUp50Button().setTitle(details.getPrice());
            } else if (details.getSku().contentEquals("unlimited_notifications")) {
                mBillingView.getUnlimitedButton().setTitle(details.getPrice());
            } else if (details.getSku().contentEquals("unlimited_everything")) {
                mBillingView.getUnlimitedAllButton().setTitle(details.getPrice());
            } else if (details.getSku().contentEquals("1920")) {
                mBillingView.getUnlimitedAllFamilyButton().setTitle(details.getPrice());
            } else if (details.getSku().contentEquals("1921")) {
                mBillingView.getUnlimitedAllFamilyUpgradeButton().setTitle(details.getPrice());
            }
        }
    }

    /**
     * Cuts the title at the first '(' and keeps the text before it, e.g. "Coins (App)" becomes
     * "Coins "; a title without '(' is returned unchanged.
     */
    private String removeAppName(String skuTitle) {
        if (skuTitle.contains("("))
            skuTitle = skuTitle.substring(0, skuTitle.indexOf('('));
        return skuTitle;
    }

    private View.OnClickListener getFillupBuyListener() {
        return view -> {
            showPurchaseProgressDialog();
            mBillingManager.buyFillUp50();
        };
    }

    private View.OnClickListener getUnlimitedBuyListener() {
        return view -> {
            showPurchaseProgressDialog();
            mBillingManager.buyUnlimited();
        };
    }

    private View.OnClickListener getUnlimitedAllBuyListener() {
        return view -> {
            showPurchaseProgressDialog();
            mBillingManager.buyUnlimitedAll();
        };
    }

    private View.OnClickListener getUnlimitedAllFamilyBuyListener() {
        return view -> {
            showPurchaseProgressDialog();
            mBillingManager.buyUnlimitedAllFamily();
        };
    }

    private View.OnClickListener getUnlimitedAllFamilyUpgradeBuyListener() {
        return view -> {
            showPurchaseProgressDialog();
            mBillingManager.buyUnlimitedAllFamilyUpgrade();
        };
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBillingManager.queryPurchases();
    }

    @Override
    protected void onDestroy() {
        PersistentStorage.removeObserver(mBillingView);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static void launchActivity(Context context, @Nullable int flags) {
        Intent intent = new Intent(context, BillingActivity.class);
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    /**
     * The dialog is built once and reused; the isShowing check stops repeated taps from stacking
     * dialogs.
     */
    public void showPurchaseProgressDialog() {
        if (mPurchaseProgressDialog == null)
            mPurchaseProgressDialog = new MaterialDialog.Builder(this)
                    .content(R.string.completing_purchase)
                    .typeface(ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans),
                            ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans))
                    .contentColor(getResources().getColor(R.color.accent))
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .build();
        if (!mPurchaseProgressDialog.isShowing())
            mPurchaseProgressDialog.show();
    }

    private MaterialDialog mPurchaseProgressDialog;

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        Timber.d("onConsumeFinished: +");
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList) {
        Timber.d("onPurchasesUpdated: +");
        // Dismissed before any early return, so a cancelled or empty result still clears the
        // spinner.
        if (mPurchaseProgressDialog != null)
            mPurchaseProgressDialog.dismiss();

        if (purchaseList == null || purchaseList.isEmpty())
            return;

        // Only the newest purchase is handled; older entries in the same list are neither credited
        // nor consumed.
        Purchase purchase = getLatestPurchase(purchaseList);

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            //purchase was not completed
            return;
        }

        // For example, a stored balance of 20 becomes 70. The token check must run before
        // storeLastPurchaseToken below, which marks this token as handled for the next delivery.
        if (purchase.getSkus().contains("fill_up_50")) {
            //Do not credit a coin pack whose token was already handled
            if (isAlreadyConsumed(purchase.getPurchaseToken()))
                return;

            PersistentStorage.storeRemainingBalance(PersistentStorage.retrieveRemainingBalance(getApplicationContext()) + 50, getApplicationContext());
            //consume immediately
            mBillingManager.consumeAsync(purchase.getPurchaseToken());
        } else if (purchase.getSkus().contains("unlimited_notifications")) {
            // Sets the balance to 10000 rather than adding to it, and skips the token check, so a
            // repeated delivery rewrites the same value.
            PersistentStorage.storeRemainingBalance(10000, getApplicationContext());
            mBillingManager.consumeAsync(purchase.getPurchaseToken());
        } else if (purchase.getSkus().contains("unlimited_everything")) {
            //update local settings for the premium membership
            mBillingManager.consumeAsync(purchase.getPurchaseToken());
            PersistentStorage.storeRemainingBalance(10000, getApplicationContext());
            // The setting is read, changed and written back; Database is looked up again for the
            // update.
            Setting setting = Database.getInstance(getApplicationContext()).getSetting();
            setting.setUnlimitedMember(true);
            Database.getInstance(getApplicationContext()).updateSetting(setting);
        } else if (purchase.getSkus().contains("1920") || purchase.getSkus().contains("1921")) {
            //update local settings for the premium family membership
            Timber.d("onPurchasesUpdated: Family plan!");

            mBillingManager.consumeAsync(purchase.getPurchaseToken());
            PersistentStorage.storeRemainingBalance(10000, getApplicationContext());
            Setting setting = Database.getInstance(getApplicationContext()).getSetting();
            setting.setUnlimitedMember(true);
            Database.getInstance(getApplicationContext()).updateSetting(setting);

            // Only these SKUs mark the user as family head; the other branches leave the family
            // preferences untouched.
            VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).saveFamilyStatus(true);
            VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).saveFamilyMemberType(VoiceSettingsSharedPrefs.FamilyMember.HEAD);
        }

        // The backend updates run on a new cached pool so the callback returns at once; an
        // IOException is only logged, and local credit already granted stays in place.
        Executors.newCachedThreadPool().execute(() -> {
            try {
                RegistrationApi.getInstance(BillingActivity.this.getApplicationContext(),
                        AuthManager.getInstance(BillingActivity.this.getApplicationContext()).getCredentialSynchronous()).updateRegistrationToCloud();

                RegistrationApi.getInstance(BillingActivity.this.getApplicationContext(),
                        AuthManager.getInstance(BillingActivity.this.getApplicationContext()).getCredentialSynchronous()).updatePurchaseTokenToCloud(purchase.getPurchaseToken());
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e(e);
            }
        });

        // Stored for every purchased SKU, not only the coin pack, so it always holds the token of
        // the most recent handled purchase.
        PersistentStorage.storeLastPurchaseToken(purchase.getPurchaseToken(), getApplicationContext());
        if (isTimeWithinTheLastMinute(purchase.getPurchaseTime()))
            MyTools.showSnack(mBillingView, getString(R.string.purchased_snack));

    }

    /**
     * Worked example: a purchase time 3000 ms ago gives 3000 < 5000 and returns true; one 8000 ms
     * ago returns false, so replayed old purchases from queryPurchases show no snackbar.
     */
    private boolean isTimeWithinTheLastMinute(long purchaseTime) {
        //check if the purchase was made now only by comparing to the current time
        return ((new Date().getTime() - purchaseTime) < FIVE_SECOND);
    }

    /**
     * Compares with the token saved by the last handled purchase, so only an immediate repeat of
     * that same token is caught.
     */
    private boolean isAlreadyConsumed(String token) {
        return token.contentEquals(PersistentStorage.retrieveLastPurchaseToken(getApplicationContext()));
    }

    /**
     * Expects a non-empty list, which onPurchasesUpdated checks first. With times 100, 300, 300
     * the first purchase at 300 is kept, since a tie does not replace the current pick.
     */
    private Purchase getLatestPurchase(List<Purchase> purchaseList) {
        Purchase AReturn = purchaseList.get(0);

        for (Purchase p : purchaseList
        ) {
            if (p.getPurchaseTime() > AReturn.getPurchaseTime()) {
                AReturn = p;
            }
        }

        return AReturn;
    }


}
