// Stand-in for com.github.ybq.android.spinkit.sprite.Sprite: an indeterminate-progress drawable. The
// hosting ProgressBar animates it through its level (0..10000 = one cycle), so no animator is needed.
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public abstract class Sprite extends Drawable {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected Sprite() {
        mPaint.setColor(0xFFFFFFFF);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public int getColor() {
        return mPaint.getColor();
    }

    /** Fraction 0..1 of the current animation cycle. */
    protected float phase() {
        return getLevel() / 10000f;
    }

    /** Draws one frame at the given phase inside the bounds. */
    protected abstract void drawFrame(@NonNull Canvas canvas, @NonNull Rect bounds, float phase);

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (!bounds.isEmpty()) {
            drawFrame(canvas, bounds, phase());
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
