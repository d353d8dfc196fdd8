/*
 * Records the system window insets as they are dispatched, then draws a scrim band over each
 * non-zero inset after the children are drawn. Drawing is switched on only once a non-empty inset
 * arrives.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * FrameLayout that records the system window insets (status and navigation bars) it is laid out
 * under and draws a translucent scrim over them, as a navigation drawer drawn behind the status
 * bar needs.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private static final int DEFAULT_SCRIM_COLOR = 0x44000000;

    private final Drawable mInsetForeground = new ColorDrawable(DEFAULT_SCRIM_COLOR);
    /**
     * Null until the first insets dispatch; draw skips the scrim until then.
     */
    private Rect mInsets;
    private final Rect mTempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context) {
        this(context, null);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        mInsets = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // FrameLayout sets willNotDraw by default, which would skip draw() and with it the scrim.
        // Once turned on, drawing stays on.
        if (!mInsets.isEmpty()) setWillNotDraw(false);
        postInvalidateOnAnimation();
        return super.onApplyWindowInsets(insets);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mInsets == null || mInsets.isEmpty()) return;
        int width = getWidth();
        int height = getHeight();
        int save = canvas.save();
        // Offsetting by the scroll position keeps the bands fixed on screen when the content
        // scrolls.
        canvas.translate(getScrollX(), getScrollY());
        // The top and bottom bands span the full width, and the side bands run only between them,
        // so corners are drawn once. For a 1080×1920 view with top 63 and bottom 126, the sides
        // cover y 63 to 1794.
        drawBand(canvas, 0, 0, width, mInsets.top);
        drawBand(canvas, 0, height - mInsets.bottom, width, height);
        drawBand(canvas, 0, mInsets.top, mInsets.left, height - mInsets.bottom);
        drawBand(canvas, width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
        canvas.restoreToCount(save);
    }

    private void drawBand(Canvas canvas, int left, int top, int right, int bottom) {
        mTempRect.set(left, top, right, bottom);
        // A zero inset gives an empty rectangle, which is skipped.
        if (mTempRect.isEmpty()) return;
        mInsetForeground.setBounds(mTempRect);
        mInsetForeground.draw(canvas);
    }
}
