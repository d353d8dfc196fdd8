package bralelix.renvivex.Helpers;

import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow that can be placed relative to an anchor view: above/below/aligned vertically and
 * left/right/aligned horizontally, plus an extra x/y offset.
 */
public class MyPopupWindow extends PopupWindow {

    // vertical positions
    public static final int VERTICAL_CENTER = 0;
    public static final int ABOVE = 1;
    public static final int BELOW = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;

    // horizontal positions
    public static final int HORIZONTAL_CENTER = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGN_LEFT = 3;
    public static final int ALIGN_RIGHT = 4;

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
        int width = getWidth() > 0 ? getWidth() : content.getMeasuredWidth();
        int height = getHeight() > 0 ? getHeight() : content.getMeasuredHeight();
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();

        // showAsDropDown places the window below the anchor's bottom-left corner.
        switch (vertPos) {
            case ABOVE:
                y -= anchorHeight + height;
                break;
            case ALIGN_BOTTOM:
                y -= height;
                break;
            case ALIGN_TOP:
                y -= anchorHeight;
                break;
            case VERTICAL_CENTER:
                y -= anchorHeight / 2 + height / 2;
                break;
            case BELOW:
            default:
                break;
        }
        switch (horizPos) {
            case LEFT:
                x -= width;
                break;
            case RIGHT:
                x += anchorWidth;
                break;
            case ALIGN_RIGHT:
                x += anchorWidth - width;
                break;
            case HORIZONTAL_CENTER:
                x += anchorWidth / 2 - width / 2;
                break;
            case ALIGN_LEFT:
            default:
                break;
        }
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
