// Stand-in for org.adw.library.widgets.discreteseekbar.DiscreteSeekBar (support-library based): an
// AppCompat SeekBar with the library's listener and a value "token" shown while the thumb is dragged.
// From XML it reads the framework SeekBar attributes (android:max, android:min, android:progress).
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Extends AppCompatSeekBar here, so it is a framework SeekBar. The library's DiscreteSeekBar is
 * its own View subclass.
 */
public class DiscreteSeekBar extends AppCompatSeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private OnProgressChangeListener mListener;
    private View mTokenView = this;
    private final Token mToken = new Token();
    private boolean mTracking;
    private final int mAccent;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            mAccent = a.getColor(0, 0xFF009688);
        } finally {
            a.recycle();
        }
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mTracking) {
                    mTokenView.invalidate();
                }
                if (mListener != null) {
                    mListener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
                showToken(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTracking = false;
                showToken(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    /**
     * Shows this bar's value token over another view (by default this bar) while the thumb is
     * dragged, at the same fraction of that view's width as this bar's progress.
     */
    public void setTokenView(View tokenView) {
        if (mTracking) {
            showToken(false);
        }
        mTokenView = tokenView != null ? tokenView : this;
        if (mTracking) {
            showToken(true);
        }
    }

    private void showToken(boolean show) {
        if (show) {
            mToken.setBounds(0, 0, mTokenView.getWidth(), mTokenView.getHeight());
            mTokenView.getOverlay().add(mToken);
        } else {
            mTokenView.getOverlay().remove(mToken);
        }
        mTokenView.invalidate();
    }

    /** A filled circle with the current value, drawn in the token view's overlay. */
    private final class Token extends Drawable {
        private final Paint mCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

        Token() {
            mText.setColor(0xFFFFFFFF);
            mText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * The value bubble is drawn as a plain circle in the token view's overlay here. The
         * library shows its value indicator in a popup window floating above the thumb.
         */
        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            float density = getResources().getDisplayMetrics().density;
            float radius = 16 * density;
            int range = getMax() - getMin();
            float fraction = range > 0 ? (getProgress() - getMin()) / (float) range : 0f;
            float x = b.left + radius + fraction * Math.max(0, b.width() - 2 * radius);
            float y = b.exactCenterY();
            mCircle.setColor(mAccent);
            mText.setTextSize(12 * density);
            canvas.drawCircle(x, y, radius, mCircle);
            canvas.drawText(String.valueOf(getProgress()), x, y - (mText.descent() + mText.ascent()) / 2, mText);
        }

        @Override
        public void setAlpha(int alpha) {
            mCircle.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mCircle.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
