// Stand-in for ru.dimorinny.floatingtextbutton.FloatingTextButton (support-CardView based): a pill-shaped,
// raised, clickable title built in code. From XML it reads only framework attributes: android:text,
// android:textColor, android:textSize and a plain android:background color (taken as the pill colour).
package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import java.util.Arrays;

public class FloatingTextButton extends FrameLayout {

    private final TextView mTitle;
    private final GradientDrawable mShape = new GradientDrawable();
    private int mHorizontalPadding;
    private int mVerticalPadding;

    public FloatingTextButton(Context context) {
        this(context, null);
    }

    public FloatingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pillColor = Color.WHITE;
        Drawable xmlBackground = getBackground();
        if (xmlBackground instanceof ColorDrawable) {
            pillColor = ((ColorDrawable) xmlBackground).getColor();
        }

        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setSingleLine(true);
        mTitle.setAllCaps(true);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Only these framework attributes are read, so the library's own XML attributes, such as
        // app:floating_title, app:floating_title_color and app:floating_background_color, have no
        // effect with this stub.
        if (attrs != null) {
            int[] wanted = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};
            int[] sorted = wanted.clone();
            Arrays.sort(sorted);
            TypedArray a = context.obtainStyledAttributes(attrs, sorted);
            try {
                int size = Arrays.binarySearch(sorted, android.R.attr.textSize);
                int color = Arrays.binarySearch(sorted, android.R.attr.textColor);
                int text = Arrays.binarySearch(sorted, android.R.attr.text);
                if (a.hasValue(size)) {
                    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(size, 0));
                }
                if (a.hasValue(color)) {
                    mTitle.setTextColor(a.getColor(color, Color.BLACK));
                }
                if (a.hasValue(text)) {
                    mTitle.setText(a.getText(text));
                }
            } finally {
                a.recycle();
            }
        }
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mShape.setCornerRadius(dp(24));
        mShape.setColor(pillColor);
        super.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), mShape, null));
        setElevation(dp(4));
        setClickable(true);
        setFocusable(true);
        mHorizontalPadding = dp(16);
        mVerticalPadding = dp(10);
        applyPadding();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /** Size in sp. */
    public void setTitleSize(int sizeSp) {
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public void setTitleColor(@ColorInt int color) {
        mTitle.setTextColor(color);
    }

    /** Colours the pill, not the rectangle around it. */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        mShape.setColor(color);
        invalidate();
    }

    /** Padding in dp left and right of the title. */
    public void setHorizontalPadding(int paddingDp) {
        mHorizontalPadding = dp(paddingDp);
        applyPadding();
    }

    /** Padding in dp above and below the title. */
    public void setVerticalPadding(int paddingDp) {
        mVerticalPadding = dp(paddingDp);
        applyPadding();
    }

    private void applyPadding() {
        mTitle.setPadding(mHorizontalPadding, mVerticalPadding, mHorizontalPadding, mVerticalPadding);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
