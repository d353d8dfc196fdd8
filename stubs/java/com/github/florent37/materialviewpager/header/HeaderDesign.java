// Stand-in for com.github.florent37.materialviewpager.header.HeaderDesign: the colour (and image URL) of
// the MaterialViewPager header for one page.
package com.github.florent37.materialviewpager.header;

import androidx.annotation.ColorRes;

public class HeaderDesign {
    private final int mColorRes;
    private final String mImageUrl;

    private HeaderDesign(int colorRes, String imageUrl) {
        mColorRes = colorRes;
        mImageUrl = imageUrl;
    }

    public static HeaderDesign fromColorResAndUrl(@ColorRes int colorRes, String imageUrl) {
        return new HeaderDesign(colorRes, imageUrl);
    }

    @ColorRes
    public int getColorRes() {
        return mColorRes;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
