// Stand-in for com.heinrichreimersoftware.materialintro.slide.Slide: one page of an IntroActivity.
package com.heinrichreimersoftware.materialintro.slide;

import androidx.annotation.ColorRes;
import androidx.fragment.app.Fragment;

public interface Slide {

    /** The fragment shown for this page; the same instance on every call. */
    Fragment getFragment();

    @ColorRes
    int getBackground();

    @ColorRes
    int getBackgroundDark();
}
