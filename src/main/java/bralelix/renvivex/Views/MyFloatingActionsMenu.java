/*
 * Extends the floating actions menu with a setTypeface that applies a font to its direct TextView
 * children, and with a measure step that moves the whole menu down once by half of its last
 * floating action button's height plus the shadow radius.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import co.renvivex.bralelix.R;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * @description
 * FloatingActionsMenu with typeface support and a vertical offset
 */
public class MyFloatingActionsMenu extends FloatingActionsMenu {
    public MyFloatingActionsMenu(Context context) {
        super(context);
    }

    public MyFloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * Sets the Font of FloatingActionsMenu
     */
    public void setTypeface(Typeface typeface) {
        // Only direct children are checked, so text inside nested view groups is not reached.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setTypeface(typeface);
            }
        }
    }

    /*
     * Shifts the menu down by half the height of its last FloatingActionButton plus shadow radius
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Once a nonzero translation is set, later measure passes skip this block and do not
        // recompute it.
        if (getTranslationY() == 0) {
            View child = getChildAt(getChildCount() - 1);
            // Walks backward from the last child to the nearest FloatingActionButton; if no child
            // is one, the method returns without shifting.
            for (int i = 1; !(child instanceof FloatingActionButton); i++) {
                child = getChildAt(getChildCount() - i);
                if (i > getChildCount()) {
                    return;
                }
            }

            int radius = getResources().getDimensionPixelSize(R.dimen.fab_shadow_radius);
            // For a 56 px button and a 4 px shadow radius the shift is (56 + 4) / 2 = 30 px;
            // integer division drops any half pixel.
            ViewCompat.setTranslationY(this, (child.getMeasuredHeight() + radius) / 2);
        }
    }
}
