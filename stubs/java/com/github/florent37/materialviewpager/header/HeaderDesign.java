// Stand-in for com.github.florent37.materialviewpager.header.HeaderDesign: the colour of the
// MaterialViewPager header for one page (the stand-in shows no header image).
package com.github.florent37.materialviewpager.header;

import androidx.annotation.ColorRes;

public class HeaderDesign {
    private final int mColorRes;

    private HeaderDesign(int colorRes) {
        mColorRes = colorRes;
    }

    public static HeaderDesign fromColorResAndUrl(@ColorRes int colorRes, String imageUrl) {
        return new HeaderDesign(colorRes);
    }

    @ColorRes
    public int getColorRes() {
        return mColorRes;
    }
}
