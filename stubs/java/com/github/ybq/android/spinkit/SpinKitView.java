// Stand-in for com.github.ybq.android.spinkit.SpinKitView: an indeterminate ProgressBar drawing a Sprite.
// From XML it takes no custom attributes: the style is THREE_BOUNCE and the colour the theme's
// colorAccent unless set in code.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {
    private int mColor;
    private Sprite mSprite;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            mColor = a.getColor(0, 0xFFFFFFFF);
        } finally {
            a.recycle();
        }
        setIndeterminate(true);
        setIndeterminateDrawable(SpriteFactory.create(Style.THREE_BOUNCE));
    }

    @Override
    public void setIndeterminateDrawable(Drawable d) {
        if (d instanceof Sprite) {
            mSprite = (Sprite) d;
            mSprite.setColor(mColor);
        }
        super.setIndeterminateDrawable(d);
    }

    public void setColor(int color) {
        mColor = color;
        if (mSprite != null) {
            mSprite.setColor(color);
        }
    }
}
