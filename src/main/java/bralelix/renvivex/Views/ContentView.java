/*
 * Wraps an already inflated content layout, looking up its notification list, floating action
 * menu, two action buttons and loading overlay so callers can reach them through getters. The
 * constructor also wires a scrim: the frame layout's background stays transparent while the menu
 * is collapsed, turns nearly opaque when it expands, and then swallows touches to collapse it
 * again.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * Each lookup in the constructor assumes contentView contains that id; a missing one leaves a null
 * field, and for the list, menu and frame layout the next call on it throws.
 */
public class ContentView extends View {

    private final RecyclerView mNotificationRecyclerView;
    final MyFloatingActionsMenu mFabButton;
    private FloatingActionButton mTriggerButton;
    private FloatingActionButton mSearchButton;
    private final RelativeLayout mLoadingAnimation;

    public ContentView(Context context, View contentView) {
        super(context);

        mNotificationRecyclerView = contentView.findViewById(R.id.notificationRecyclerView);

        // The list needs a layout manager before an adapter can lay out rows; this one stacks them
        // vertically.
        mNotificationRecyclerView.setLayoutManager(new LinearLayoutManager(contentView.getContext()));

        // The fab id must refer to a MyFloatingActionsMenu, since the field has that type and
        // setTypeface comes from it.
        mFabButton = contentView.findViewById(R.id.fab);

        mFabButton.setTypeface(ResourcesCompat.getFont(context, R.font.josefinsans));

        mTriggerButton = contentView.findViewById(R.id.triggerButton);

        mSearchButton = contentView.findViewById(R.id.addButton);

        // Retrieving layout to utilize clickability
        FrameLayout layout = contentView.findViewById(R.id.frame_layout);

        // Sets transparency of layout
        layout.getBackground().setAlpha(0);

        // Defining a listener for when the fab menu appears
        mFabButton.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {

            // When the fab menu is clicked, the layout background should become opaque and become clickable
            @Override
            public void onMenuExpanded() {
                // An alpha of 240 out of 255 leaves the background nearly opaque, dimming the
                // content behind the open menu.
                layout.getBackground().setAlpha(240);
                layout.setOnTouchListener((v, motionEvent) -> {
                    // Close the fab menu when clicked
                    mFabButton.collapse();
                    // Returning true consumes the touch, so nothing under the scrim reacts while
                    // the menu is open.
                    return true;
                });
            }

            // When the fab menu is closed, the layout should become invisible and non-clickable
            @Override
            public void onMenuCollapsed() {
                layout.getBackground().setAlpha(0);
                // Clearing the listener lets touches reach the views beneath once the menu is
                // collapsed.
                layout.setOnTouchListener(null);
            }
        });

        mLoadingAnimation = contentView.findViewById(R.id.loading);
    }

    public RelativeLayout getLoadingAnimation() {
        return mLoadingAnimation;
    }

    public FloatingActionsMenu getFabButton() {
        return mFabButton;
    }

    public RecyclerView getNotificationRecyclerView() {
        return mNotificationRecyclerView;
    }

    public FloatingActionButton getTriggerButton() {
        return mTriggerButton;
    }

    public FloatingActionButton getSearchButton() {
        return mSearchButton;
    }
}
