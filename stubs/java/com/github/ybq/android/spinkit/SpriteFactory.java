// Stand-in for com.github.ybq.android.spinkit.SpriteFactory: THREE_BOUNCE draws three bouncing dots;
// every other style falls back to a single pulsing circle.
package com.github.ybq.android.spinkit;

import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.github.ybq.android.spinkit.sprite.Sprite;

public final class SpriteFactory {

    private SpriteFactory() {
    }

    public static Sprite create(Style style) {
        return style == Style.THREE_BOUNCE ? new ThreeBounce() : new Pulse();
    }

    private static final class ThreeBounce extends Sprite {
        @Override
        protected void drawFrame(@NonNull Canvas canvas, @NonNull Rect bounds, float phase) {
            float slot = bounds.width() / 3f;
            float maxRadius = Math.min(slot, bounds.height()) / 2f;
            for (int i = 0; i < 3; i++) {
                // Each dot grows and shrinks once per cycle, a sixth of a cycle after the previous.
                float p = (phase + 1f - i / 6f) % 1f;
                float scale = p < 0.5f ? p * 2f : (1f - p) * 2f;
                canvas.drawCircle(bounds.left + slot * (i + 0.5f), bounds.exactCenterY(), maxRadius * scale, mPaint);
            }
        }
    }

    private static final class Pulse extends Sprite {
        @Override
        protected void drawFrame(@NonNull Canvas canvas, @NonNull Rect bounds, float phase) {
            float maxRadius = Math.min(bounds.width(), bounds.height()) / 2f;
            int alpha = mPaint.getAlpha();
            mPaint.setAlpha((int) (alpha * (1f - phase)));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), maxRadius * phase, mPaint);
            mPaint.setAlpha(alpha);
        }
    }
}
