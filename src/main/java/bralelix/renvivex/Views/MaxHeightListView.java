/*
 * List view whose measured height can be capped: after setMaxHeight with a positive value,
 * measuring passes the list an at-most spec of that height instead of the parent's.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.annotation.RequiresApi;

/**
 * @description
 * ListView whose height can be capped with setMaxHeight
 */
public class MaxHeightListView extends ListView {

    /**
     * Zero, the default, means no cap.
     */
    private int mMaxHeight;

    /**
     * The four-argument super constructor needs API level 21, and every chained constructor leads
     * to it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightListView(Context context) {
        this(context, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }


    /*
     * Limits the measured height to mMaxHeight when a positive maximum is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With setMaxHeight(400) the list measures up to 400 px, or less if its rows need less;
        // the parent's height spec is ignored while the cap is positive.
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, mMaxHeight > 0 ? maxHeightSpec : heightMeasureSpec);
    }
}
