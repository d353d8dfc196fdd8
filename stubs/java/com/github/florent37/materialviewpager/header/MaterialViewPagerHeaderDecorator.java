// Stand-in for com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator. The real
// header floats over the page lists and this decoration leaves room for it; in the stand-in
// MaterialViewPager the header sits above the pager, so no room is needed and no offset is added.
package com.github.florent37.materialviewpager.header;

import androidx.recyclerview.widget.RecyclerView;

public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {
}
