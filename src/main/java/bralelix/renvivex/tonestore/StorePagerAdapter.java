/*
 * Maps the three pager positions to pages and tab titles. Position 0 is a Shop list, 1 a Purchased
 * list, and any other position gives an UploadToneFragment. The activity is passed to each list
 * fragment so it can reach the shared view model and snack anchor.
 */
package bralelix.renvivex.tonestore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import co.renvivex.bralelix.R;

public class StorePagerAdapter extends FragmentStatePagerAdapter {
    private StoreActivity mActivity;

    public StorePagerAdapter(FragmentManager fm, StoreActivity activity) {
        super(fm);
        mActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {

        if(position == 0){
            // Each call makes a fresh fragment, and setActivity and setType must run before it is
            // attached because onViewCreated uses both.
            ShopTonesFragment shopTones = new ShopTonesFragment();
            shopTones.setActivity(mActivity);
            shopTones.setType(ShopTonesFragment.ToneFragmentType.Shop);
            return shopTones;
        }
        else if(position == 1) {
            ShopTonesFragment purchasedTones = new ShopTonesFragment();
            purchasedTones.setActivity(mActivity);
            purchasedTones.setType(ShopTonesFragment.ToneFragmentType.Purchased);
            return purchasedTones;
        } else {
            return new UploadToneFragment();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds all pages
        // instead of keeping them.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0:
                return mActivity.getString(R.string.Store_tab_home);
            case 1:
                return mActivity.getString(R.string.Store_purchased_tab);
            case 2:
                return mActivity.getString(R.string.Store_upload_tab);
        }
        // Any position beyond the three tabs gets an empty title.
        return "";
    }

    @Override
    public int getCount() {
        return 3;
    }
}
