// Stand-in for com.github.florent37.materialviewpager.MaterialViewPager (support-library based): a
// vertical stack of a coloured header, a PagerSlidingTabStrip and an AndroidX ViewPager. The header
// takes the colour of the selected page's HeaderDesign; its image URL is kept but not fetched, so the
// stand-in never reaches the network. Children declared in XML are placed above the header.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.github.florent37.materialviewpager.header.HeaderDesign;

public class MaterialViewPager extends LinearLayout {

    public interface Listener {
        HeaderDesign getHeaderDesign(int page);
    }

    private final View mHeader;
    private final PagerSlidingTabStrip mTabStrip;
    private final ViewPager mViewPager;
    private Listener mListener;

    public MaterialViewPager(Context context) {
        this(context, null);
    }

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = new View(context);
        mTabStrip = new PagerSlidingTabStrip(context);
        mViewPager = new ViewPager(context);
        mViewPager.setId(View.generateViewId());
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, dp(120)));
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                applyHeader(position);
            }
        });
        mViewPager.addOnAdapterChangeListener((pager, oldAdapter, newAdapter) -> applyHeader(pager.getCurrentItem()));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // XML children were added after the built-in three; move them to the top, in order.
        int extra = getChildCount() - 3;
        for (int i = 0; i < extra; i++) {
            View child = getChildAt(3 + i);
            removeViewAt(3 + i);
            addView(child, i);
        }
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public PagerSlidingTabStrip getPagerTitleStrip() {
        return mTabStrip;
    }

    public void setMaterialViewPagerListener(Listener listener) {
        mListener = listener;
        applyHeader(mViewPager.getCurrentItem());
    }

    private void applyHeader(int page) {
        if (mListener == null) {
            return;
        }
        HeaderDesign design = mListener.getHeaderDesign(page);
        if (design != null) {
            int color = ContextCompat.getColor(getContext(), design.getColorRes());
            mHeader.setBackgroundColor(color);
            mTabStrip.setBackgroundColor(color);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
