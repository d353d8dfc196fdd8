/*
 * Draws the image clipped to an oval fitted inside the padding. The clip path is rebuilt on each
 * size change and reused on every draw.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image inside an oval (circular for a square view) bezel.
 */
public class BezelImageView extends ImageView {

    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();

    public BezelImageView(Context context) {
        this(context, null);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds exclude padding. For example, a 100×100 view with 10 px padding on all sides
        // gives an oval from 10 to 90, which is a circle of diameter 80.
        mBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        mClipPath.reset();
        mClipPath.addOval(mBounds, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are empty before the first size change or when padding takes up the whole view;
        // the image is then drawn unclipped.
        if (mBounds.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Saving and restoring keeps the oval clip from affecting anything drawn after this view.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
