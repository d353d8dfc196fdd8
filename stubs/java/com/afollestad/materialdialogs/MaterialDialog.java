// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs 0.9, support-library based):
// a platform Dialog whose title, content, progress, custom view and buttons are built in code.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * The library's accessors, such as getCustomView, are not here; callers reach views inside a
 * custom layout only through findViewById.
 */
public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    private final Builder mBuilder;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        mBuilder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildContent());
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        setCancelable(builder.cancelable);
        if (builder.cancelListener != null) {
            setOnCancelListener(builder.cancelListener);
        }
    }

    private View buildContent() {
        Context c = mBuilder.context;
        int pad = dp(24);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(0, pad, 0, dp(8));
        root.setMinimumWidth(dp(280));

        if (mBuilder.title != null) {
            TextView title = new TextView(c);
            title.setText(mBuilder.title);
            title.setTextColor(0xDE000000);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            if (mBuilder.mediumFont != null) {
                title.setTypeface(mBuilder.mediumFont);
            }
            title.setPadding(pad, 0, pad, dp(16));
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (mBuilder.content != null || mBuilder.progress) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(mBuilder.horizontalProgress ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, 0, pad, dp(16));
            if (mBuilder.progress) {
                ProgressBar bar = mBuilder.horizontalProgress
                        ? new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal)
                        : new ProgressBar(c);
                bar.setIndeterminate(mBuilder.indeterminate);
                if (!mBuilder.indeterminate) {
                    bar.setMax(mBuilder.progressMax);
                }
                ColorStateList tint = ColorStateList.valueOf(widgetColor());
                bar.setIndeterminateTintList(tint);
                bar.setProgressTintList(tint);
                row.addView(bar, mBuilder.horizontalProgress
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(dp(44), dp(44)));
            }
            if (mBuilder.content != null) {
                TextView content = new TextView(c);
                content.setText(mBuilder.content);
                content.setTextColor(mBuilder.contentColor != null ? mBuilder.contentColor : 0x8A000000);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (mBuilder.regularFont != null) {
                    content.setTypeface(mBuilder.regularFont);
                }
                if (mBuilder.progress && !mBuilder.horizontalProgress) {
                    content.setPadding(dp(16), 0, 0, 0);
                }
                row.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (mBuilder.customViewRes != 0) {
            ViewGroup holder = mBuilder.wrapInScrollView ? new ScrollView(c) : new FrameLayout(c);
            View custom = LayoutInflater.from(c).inflate(mBuilder.customViewRes, holder, false);
            holder.addView(custom);
            holder.setPadding(pad, 0, pad, 0);
            root.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (mBuilder.positiveText != null || mBuilder.negativeText != null) {
            LinearLayout buttons = new LinearLayout(c);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(dp(8), dp(8), dp(8), 0);
            if (mBuilder.negativeText != null) {
                buttons.addView(actionButton(mBuilder.negativeText, DialogAction.NEGATIVE, mBuilder.onNegative));
            }
            if (mBuilder.positiveText != null) {
                buttons.addView(actionButton(mBuilder.positiveText, DialogAction.POSITIVE, mBuilder.onPositive));
            }
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    private Button actionButton(CharSequence text, DialogAction action, SingleButtonCallback callback) {
        Button button = new Button(mBuilder.context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(widgetColor());
        if (mBuilder.mediumFont != null) {
            button.setTypeface(mBuilder.mediumFont);
        }
        button.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick(this, action);
            }
            dismiss();
        });
        return button;
    }

    private int widgetColor() {
        if (mBuilder.widgetColor != null) {
            return mBuilder.widgetColor;
        }
        TypedArray a = mBuilder.context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, 0xFF009688);
        } finally {
            a.recycle();
        }
    }

    private int dp(int value) {
        return Math.round(value * mBuilder.context.getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        Integer contentColor;
        Integer widgetColor;
        Typeface mediumFont;
        Typeface regularFont;
        boolean progress;
        boolean indeterminate;
        int progressMax;
        boolean horizontalProgress;
        boolean cancelable = true;
        int customViewRes;
        boolean wrapInScrollView;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnCancelListener cancelListener;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(@StringRes int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColor(@ColorInt int color) {
            this.contentColor = color;
            return this;
        }

        public Builder widgetColor(@ColorInt int color) {
            this.widgetColor = color;
            return this;
        }

        /** medium is used for the title and buttons, regular for the content. */
        public Builder typeface(Typeface medium, Typeface regular) {
            this.mediumFont = medium;
            this.regularFont = regular;
            return this;
        }

        public Builder theme(@NonNull Theme theme) {
            // LIGHT is the only theme the app asks for, and the one this dialog draws.
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        /** true asks for a horizontal bar, false for a circular spinner. */
        public Builder progressIndeterminateStyle(boolean horizontal) {
            this.horizontalProgress = horizontal;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder customView(@LayoutRes int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(@StringRes int textRes) {
            this.positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(@StringRes int textRes) {
            this.negativeText = context.getText(textRes);
            return this;
        }

        public Builder cancelListener(@NonNull DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(@NonNull SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
