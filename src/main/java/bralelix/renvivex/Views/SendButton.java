/*
 * A send control made of an icon and a SpinKit loading animation stacked in a FrameLayout, with
 * only one of the two visible at a time. The animation style and colour and both icons come from
 * XML attributes, with defaults. The states run from start to sending to sent and back to start,
 * and the last two steps are timed by a Handler on the main looper.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.renvivex.bralelix.R;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.SpriteFactory;
import com.github.ybq.android.spinkit.Style;
import com.github.ybq.android.spinkit.sprite.Sprite;

public class SendButton extends FrameLayout {
    private ImageView sendButton;
    private SpinKitView animation;
    private int toSendButtonSrc;
    private int sentButtonSrc;
    /**
     * Bound to the main looper so the delayed state changes run on the UI thread, where views may
     * be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SendButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Recycled in the finally block, so the attributes are released even if building the views
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SendButton, 0, 0);

        try {
            // The attribute holds a Style ordinal, and the default is the ordinal of THREE_BOUNCE.
            // A value outside the enum's range throws ArrayIndexOutOfBoundsException.
            Style style = Style.values()[a.getInt(R.styleable.SendButton_sendButtonAnimStyle, Style.THREE_BOUNCE.ordinal())];
            int animation_color = a.getColor(R.styleable.SendButton_sendButtonAnimColor, context.getResources().getColor(R.color.gold));

            Sprite animation_style = SpriteFactory.create(style);

            animation = new SpinKitView(context);
            animation.setIndeterminateDrawable(animation_style);
            animation.setColor(animation_color);

            toSendButtonSrc = a.getResourceId(R.styleable.SendButton_sendButtonSendIcon, R.drawable.ic_send_black_36dp);
            sentButtonSrc = a.getResourceId(R.styleable.SendButton_sendButtonSentIcon, R.drawable.ic_check_circle_black_24dp);

            sendButton = new ImageView(context);


            // Added after the icon, the animation draws above it in the FrameLayout, though
            // visibility keeps only one of them shown.
            this.addView(sendButton);
            this.addView(animation);

            // A new button starts by showing the send icon with the animation hidden.
            startState();
        } finally {
            a.recycle();
        }
    }

    public void startState() {
        sendButton.setImageDrawable(getContext().getDrawable(toSendButtonSrc));
        sendButton.setVisibility(VISIBLE);
        animation.setVisibility(GONE);
    }

    public void sendingState() {
        sendButton.setVisibility(GONE);
        animation.setVisibility(VISIBLE);

        // 5000 ms later the sent state shows, and 3000 ms after that the start state. A new send
        // cancels the chain of the one before.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            sentState();
        }, 5000);
    }

    /**
     * Calling this directly also schedules the return to the start state 3000 ms later. It does
     * not clear earlier pending callbacks, as sendingState does.
     */
    public void sentState() {
        sendButton.setImageDrawable(getContext().getDrawable(sentButtonSrc));
        sendButton.setVisibility(VISIBLE);
        animation.setVisibility(GONE);

        handler.postDelayed(() -> {
            startState();
        }, 3000);
    }

    public ImageView getSendButton() {
        return sendButton;
    }

    public SpinKitView getSpinAnimation() {
        return animation;
    }
}
