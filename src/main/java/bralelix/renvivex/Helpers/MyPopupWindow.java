package bralelix.renvivex.Helpers;

import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow that can be placed relative to an anchor view: above it and aligned with its left
 * edge, plus an extra x/y offset.
 */
public class MyPopupWindow extends PopupWindow {

    // vertical position
    public static final int ABOVE = 1;

    // horizontal position
    public static final int ALIGN_LEFT = 3;

    public MyPopupWindow(View contentView) {
        super(contentView);
    }

    /**
     * Shows the popup next to the anchor. With fitInScreen the window is kept inside the screen.
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos, int x, int y, boolean fitInScreen) {
        setClippingEnabled(fitInScreen);
        View content = getContentView();
        content.measure(measureSpec(getWidth()), measureSpec(getHeight()));
        int height = getHeight() > 0 ? getHeight() : content.getMeasuredHeight();
        int anchorHeight = anchor.getHeight();

        // showAsDropDown places the window below the anchor's bottom-left corner.
        if (vertPos == ABOVE) {
            y -= anchorHeight + height;
        }
        // ALIGN_LEFT: the left edges already line up, x stays as given.
        showAsDropDown(anchor, x, y);
    }

    private static int measureSpec(int size) {
        if (size > 0) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        // not set yet, WRAP_CONTENT or MATCH_PARENT
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
