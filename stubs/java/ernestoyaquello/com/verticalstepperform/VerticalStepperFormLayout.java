// Stand-in for ernestoyaquello.com.verticalstepperform.VerticalStepperFormLayout (0.9 API, support based):
// a vertical list of numbered steps built in code. Each step has a header (number or check mark, title,
// optional subtitle) and the content view the host makes in createStepContentView; tapping a header opens
// that step (in linear mode only once the steps before it are completed) and calls onStepOpening. A
// submit button after the steps calls sendData.
package ernestoyaquello.com.verticalstepperform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm;

public class VerticalStepperFormLayout extends LinearLayout {

    private static final int INACTIVE_COLOR = 0xFFB0B0B0;

    private String[] mTitles = new String[0];
    private String[] mSubtitles;
    private VerticalStepperForm mForm;
    private Activity mActivity;
    private boolean mShowLineWhenCollapsed;
    private boolean mLinear = true;
    private boolean mBottomNavigation = true;
    private int mPrimaryColor = 0xFF3F51B5;
    private int mPrimaryDarkColor = 0xFF303F9F;
    private int mSubtitleColor = 0xFF757575;
    private int mButtonHorizontalPaddingDp = 16;
    private String mSubmitText = "Submit";

    private boolean[] mCompleted = new boolean[0];
    private int mOpenStep = -1;
    private TextView[] mCircles;
    private FrameLayout[] mContents;
    private View[] mBodies;
    private Button mSubmit;

    public VerticalStepperFormLayout(Context context) {
        this(context, null);
    }

    public VerticalStepperFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setStepAsCompleted(int stepNumber) {
        mCompleted[stepNumber] = true;
        refresh();
    }

    public boolean isAnyStepCompleted() {
        for (boolean completed : mCompleted) {
            if (completed) {
                return true;
            }
        }
        return false;
    }

    private void build() {
        removeAllViews();
        Context c = getContext();
        int n = mTitles.length;
        mCompleted = new boolean[n];
        mCircles = new TextView[n];
        mContents = new FrameLayout[n];
        mBodies = new View[n];

        ScrollView scroll = new ScrollView(c);
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(VERTICAL);
        list.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(list);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        for (int i = 0; i < n; i++) {
            final int step = i;
            LinearLayout header = new LinearLayout(c);
            header.setOrientation(HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(0, dp(8), 0, dp(8));
            header.setOnClickListener(v -> goToStep(step));

            TextView circle = new TextView(c);
            circle.setGravity(Gravity.CENTER);
            circle.setTextColor(Color.WHITE);
            circle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            GradientDrawable oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
            circle.setBackground(oval);
            header.addView(circle, new LayoutParams(dp(28), dp(28)));
            mCircles[i] = circle;

            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(VERTICAL);
            texts.setPadding(dp(16), 0, 0, 0);
            TextView title = new TextView(c);
            title.setText(mTitles[i]);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(0xDE000000);
            texts.addView(title);
            String subtitle = mSubtitles != null && i < mSubtitles.length ? mSubtitles[i] : null;
            if (subtitle != null && !subtitle.isEmpty()) {
                TextView sub = new TextView(c);
                sub.setText(subtitle);
                sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                sub.setTextColor(mSubtitleColor);
                texts.addView(sub);
            }
            header.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            list.addView(header);

            // Body: the vertical line under the circle, then the step's content.
            LinearLayout body = new LinearLayout(c);
            body.setOrientation(HORIZONTAL);
            body.setMinimumHeight(dp(12));
            View line = new View(c);
            line.setBackgroundColor(INACTIVE_COLOR);
            LayoutParams lineParams = new LayoutParams(dp(1), LayoutParams.MATCH_PARENT);
            lineParams.setMargins(dp(14), 0, dp(29), 0);
            body.addView(line, lineParams);
            FrameLayout content = new FrameLayout(c);
            content.setPadding(0, dp(4), 0, dp(12));
            View stepView = mForm.createStepContentView(i);
            if (stepView != null) {
                content.addView(stepView);
            }
            body.addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            list.addView(body);
            mContents[i] = content;
            mBodies[i] = body;
        }

        mSubmit = new Button(c);
        mSubmit.setText(mSubmitText);
        mSubmit.setTextColor(Color.WHITE);
        mSubmit.setPadding(dp(mButtonHorizontalPaddingDp), mSubmit.getPaddingTop(), dp(mButtonHorizontalPaddingDp), mSubmit.getPaddingBottom());
        mSubmit.setOnClickListener(v -> mForm.sendData());
        LayoutParams submitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        submitParams.setMargins(dp(44), dp(8), 0, 0);
        list.addView(mSubmit, submitParams);

        if (mBottomNavigation) {
            LinearLayout nav = new LinearLayout(c);
            nav.setOrientation(HORIZONTAL);
            nav.setGravity(Gravity.CENTER_VERTICAL);
            Button previous = new Button(c, null, android.R.attr.borderlessButtonStyle);
            previous.setText("\u2039");
            previous.setOnClickListener(v -> goToStep(mOpenStep - 1));
            Button next = new Button(c, null, android.R.attr.borderlessButtonStyle);
            next.setText("\u203a");
            next.setOnClickListener(v -> goToStep(mOpenStep + 1));
            nav.addView(previous);
            nav.addView(new View(c), new LayoutParams(0, 1, 1f));
            nav.addView(next);
            addView(nav, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        if (n > 0) {
            goToStep(0);
        } else {
            refresh();
        }
    }

    private boolean canOpen(int step) {
        if (step < 0 || step >= mTitles.length) {
            return false;
        }
        if (mLinear) {
            for (int i = 0; i < step; i++) {
                if (!mCompleted[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Private here, so a host can open a step only through its header or the bottom previous/next
     * buttons; the library's form also lets the host move between steps in code.
     */
    private void goToStep(int step) {
        if (!canOpen(step)) {
            return;
        }
        if (mActivity != null && mActivity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
            }
        }
        mOpenStep = step;
        refresh();
        mForm.onStepOpening(step);
    }

    private void refresh() {
        int n = mTitles.length;
        boolean allCompleted = true;
        for (int i = 0; i < n; i++) {
            boolean open = i == mOpenStep;
            boolean last = i == n - 1;
            allCompleted &= mCompleted[i];
            mCircles[i].setText(mCompleted[i] && !open ? "\u2713" : String.valueOf(i + 1));
            int color = open ? mPrimaryColor : (mCompleted[i] ? mPrimaryDarkColor : INACTIVE_COLOR);
            ((GradientDrawable) mCircles[i].getBackground()).setColor(color);
            mContents[i].setVisibility(open ? VISIBLE : GONE);
            mBodies[i].setVisibility(open || (mShowLineWhenCollapsed && !last) ? VISIBLE : GONE);
        }
        if (mSubmit != null) {
            boolean enabled = !mLinear || allCompleted;
            mSubmit.setEnabled(enabled);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(2));
            shape.setColor(enabled ? mPrimaryColor : INACTIVE_COLOR);
            mSubmit.setBackground(shape);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final VerticalStepperFormLayout mLayout;

        private Builder(VerticalStepperFormLayout layout, String[] stepsTitles, VerticalStepperForm form, Activity activity) {
            mLayout = layout;
            layout.mTitles = stepsTitles;
            layout.mForm = form;
            layout.mActivity = activity;
        }

        public static Builder newInstance(VerticalStepperFormLayout layout, String[] stepsTitles,
                                          VerticalStepperForm form, Activity activity) {
            return new Builder(layout, stepsTitles, form, activity);
        }

        public Builder showVerticalLineWhenStepsAreCollapsed(boolean show) {
            mLayout.mShowLineWhenCollapsed = show;
            return this;
        }

        public Builder primaryColor(int color) {
            mLayout.mPrimaryColor = color;
            return this;
        }

        public Builder primaryDarkColor(int color) {
            mLayout.mPrimaryDarkColor = color;
            return this;
        }

        /** true lets any step be opened at any time. */
        public Builder makeNonLinear(boolean nonLinear) {
            mLayout.mLinear = !nonLinear;
            return this;
        }

        public Builder stepsSubtitles(String[] subtitles) {
            mLayout.mSubtitles = subtitles;
            return this;
        }

        public Builder stepSubtitleTextColor(int color) {
            mLayout.mSubtitleColor = color;
            return this;
        }

        /** Left and right padding of the submit button, in dp. */
        public Builder buttonHorizontalPadding(int paddingDp) {
            mLayout.mButtonHorizontalPaddingDp = paddingDp;
            return this;
        }

        public Builder submitText(String text) {
            mLayout.mSubmitText = text;
            return this;
        }

        /** Previous/next buttons under the steps. */
        public Builder displayBottomNavigation(boolean display) {
            mLayout.mBottomNavigation = display;
            return this;
        }

        /** Builds the steps, asking the form for every content view, and opens the first step. */
        public void init() {
            mLayout.build();
        }
    }
}
