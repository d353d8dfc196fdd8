/*
 * Hosts the tone store as a three-tab MaterialViewPager and asks the shared StoreViewModel to
 * refresh when created. It gives the tabs and the list adapter a root view to anchor snacks on. It
 * also holds one reused purchase progress dialog and builds billing listeners. A buy tap shows the
 * dialog and creates a BillingManager with one of these listeners. When purchases update, the
 * listener dismisses the dialog, shows a snack and refreshes the store data. The refresh reaches
 * the tab fragments' list observers, which rebuild their adapters.
 */
package bralelix.renvivex.tonestore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;

import co.renvivex.bralelix.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.astuetz.PagerSlidingTabStrip;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.header.HeaderDesign;

import java.util.List;
import java.util.Objects;

import bralelix.renvivex.Helpers.MyTools;

import timber.log.Timber;

public class StoreActivity extends AppCompatActivity {
    private MaterialViewPager mMaterialViewPager;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private View mActivityView;
    private MaterialDialog mPurchaseProgressDialog;

    private StoreViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated by hand and kept so getActivityView can hand fragments a stable snack anchor;
        // setContentView attaches it, so no parent is needed.
        mActivityView = getLayoutInflater().inflate(R.layout.activity_store, null);
        setContentView(mActivityView);

        // This is the same instance the tabs get in setActivity, so the refresh below feeds their
        // observers.
        viewModel = ViewModelProviders.of(this).get(StoreViewModel.class);
        viewModel.updateStoreData(getApplicationContext());

        mToolbar = mActivityView.findViewById(R.id.toolbar_store);
        // An empty title keeps the toolbar from drawing its own text next to the layout's separate
        // title view styled below.
        mToolbar.setTitle("");

        mMaterialViewPager = mActivityView.findViewById(R.id.materialViewPager);
        Typeface josefinTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.josefin_family);

        PagerSlidingTabStrip pagerSlidingTabStrip = mMaterialViewPager.getPagerTitleStrip();
        pagerSlidingTabStrip.setTypeface(josefinTypeface, Typeface.NORMAL);

        // getDimension returns pixels as a float, and the cast drops the fraction.
        pagerSlidingTabStrip.setTextSize((int)getResources().getDimension(R.dimen.text_size_xlarge));

        mToolbarTitle = mActivityView.findViewById(R.id.toolbar_store_title);
        mToolbarTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

        setSupportActionBar(mToolbar);
        // After setSupportActionBar with a non-null toolbar, an action bar exists, so
        // requireNonNull passes.
        if (mToolbar != null) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        // Gives each page a header colour and image. Positions 0 to 2 follow StorePagerAdapter's
        // order: shop, purchased, upload. Any other position gets null.
        mMaterialViewPager.setMaterialViewPagerListener(position -> {
                    switch (position) {
                        case 0:
                            return HeaderDesign.fromColorResAndUrl(
                                    R.color.gold
                                    , "https://storage.googleapis.com/store-assets.example/Tone_Store_Header/shop3.jpg");
                        case 1:
                            return HeaderDesign.fromColorResAndUrl(
                                    R.color.gold
                                    , "https://storage.googleapis.com/store-assets.example/Tone_Store_Header/purchases4.jpg");
                        case 2:
                            return HeaderDesign.fromColorResAndUrl(
                                    R.color.gold
                                    , "https://storage.googleapis.com/store-assets.example/Tone_Store_Header/shop.jpg");
                    }
                    return null;
                });

        // With three pages, a limit of two keeps every created tab alive, so switching tabs does
        // not rebuild views or repeat their connectivity checks.
        mMaterialViewPager.getViewPager().setOffscreenPageLimit(2);
        mMaterialViewPager.getViewPager().setAdapter(new StorePagerAdapter(getSupportFragmentManager(), this));

        mMaterialViewPager.getPagerTitleStrip().setViewPager(mMaterialViewPager.getViewPager());

    }

    @Override
    protected void onStart() {
        Timber.d("onStart: Started");
        super.onStart();
    }

    /**
     * Convenience function to start this activity via an intent.
     *
     * @param callerContext the context of the caller
     * @param flags         the flags to set the activity's intent to
     */
    public static void launchActivity(Context callerContext, int flags) {
        // The flags replace any the intent had; callers starting this from a non-activity context
        // need FLAG_ACTIVITY_NEW_TASK among them.
        Intent intent = new Intent(callerContext, StoreActivity.class);
        intent.setFlags(flags);
        callerContext.startActivity(intent);
    }

    /**
     * Each call builds a new listener; setupBuyFlow passes one to every BillingManager it creates.
     */
    public BillingManager.BillingUpdatesListener getPurchaseUpdateListener() {
        return new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // The dialog is created lazily, so it may not exist if purchases update without a
                // buy tap.
                if (getPurchaseProgressDialog() != null) {
                    getPurchaseProgressDialog().dismiss();
                }

                // A null or empty list skips the snack, but the store data is still refreshed
                // below.
                if (purchases != null && !purchases.isEmpty()) {
                    MyTools.showSnack(mActivityView, getString(R.string.purchased_snack));
                }

                // Reloads both lists so a bought tone moves from the Shop tab to the Purchased tab
                // through the observers.
                viewModel.updateStoreData(getApplicationContext());
            }

            @Override
            public void onConsumeFinished(String token, int result) {
            }
        };
    }

    public View getActivityView() {
        return mActivityView;
    }

    public MaterialDialog getPurchaseProgressDialog() {
        return mPurchaseProgressDialog;
    }

    /**
     * Reuses one dialog, and the isShowing check keeps repeated buy taps from showing it again.
     */
    public void showPurchaseProgressDialog() {
        if (mPurchaseProgressDialog == null) {
            mPurchaseProgressDialog = new MaterialDialog.Builder(this)
                    .content(R.string.completing_purchase)
                    .typeface(ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans), ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans))
                    .contentColor(getResources().getColor(R.color.accent))
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .build();
        }
        if (!mPurchaseProgressDialog.isShowing()) {
            mPurchaseProgressDialog.show();
        }
    }
}
