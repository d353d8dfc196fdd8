/*
 * Inflates the main activity layout into itself as a drawer layout, looks up the app bar, toolbar,
 * tabs and the broadcast and notification frames, and installs the toolbar as the activity's
 * action bar with a drawer toggle. As an Observer it reacts to balance changes from
 * PersistentStorage by showing the remaining broadcast count in the toolbar, or hiding the counter
 * once the balance reaches 1000.
 */
package bralelix.renvivex.Views;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import co.renvivex.bralelix.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.Observable;
import java.util.Observer;

import bralelix.renvivex.PersistentStorage;

/**
 * @description
 * Displays default main view
 * Creates tool bar to display amount of remaining broadcasts
 */
public class MainView extends DrawerLayout implements Observer {

    // Log tag
    private static final String TAG = "MainView";
    private AppBarLayout mAppBarLayout;
    private DrawerLayout mDrawerLayout;
    private NavDrawer mNavDrawer;
    private Toolbar mToolbar;
    private final TextView mToolbarTitle;
    private final TextView mToolbarRemainingBroadcasts;
    private TabLayout mTabLayout;

    private FrameLayout broadcastLayout;

    private FrameLayout notificationLayout;

    public MainView(AppCompatActivity mainActivity) {
        super(mainActivity);
        // Passing this as the root attaches the layout's views as children, so the findViewById
        // calls below search them.
        View.inflate(mainActivity, R.layout.activity_main, this);
        mDrawerLayout = this.findViewById(R.id.drawer_layout);
        mAppBarLayout= findViewById(R.id.content_renvivex_appBar);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTabLayout = findViewById(R.id.tabs);
        broadcastLayout = findViewById(R.id.broadcast_layout);
        notificationLayout = findViewById(R.id.notifications_layout);
        mToolbarRemainingBroadcasts = findViewById(R.id.toolbar_text_remaining_broadcasts);
        // Without a toolbar in the layout, no support action bar is set and no navigation icon is
        // applied.
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_drawer);
            mToolbar.setTitle("");
            mainActivity.setSupportActionBar(mToolbar);
        }
        if (mToolbarTitle != null) {
            mToolbarTitle.setTypeface(ResourcesCompat.getFont(mainActivity, R.font.josefinsans));
        }
        mNavDrawer = new NavDrawer(mainActivity,this);

        ActionBarDrawerToggle mActionBarDrawerToggle = new ActionBarDrawerToggle(mainActivity, mDrawerLayout, mToolbar, R.string.navigation_drawer_open,  R.string.navigation_drawer_close);

        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);

        // Calling syncState after adding the listener makes the toggle's indicator match whether
        // the drawer is open right now.
        mActionBarDrawerToggle.syncState();

    }

    public AppBarLayout getAppBarLayout() {
        return mAppBarLayout;
    }

    public NavDrawer getNavDrawer() {
        return mNavDrawer;
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    public TextView getToolbarRemainingBroadcasts() {
        return mToolbarRemainingBroadcasts;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only balance notifications are handled; their payload must be an Integer for the cast
        // below.
        if (observable instanceof PersistentStorage.BalanceObservable) {
            final int value = (int) o;
            // Posting to the main looper keeps the view change on the UI thread, whatever thread
            // sent the notification.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A balance of 250 shows "250"; a balance of 1000 or more hides the counter
                // instead.
                if (value < 1000) {
                    mToolbarRemainingBroadcasts.setText(String.valueOf(value));
                } else {
                    mToolbarRemainingBroadcasts.setVisibility(View.GONE);
                }
            });
        }
    }

    public FrameLayout getBroadcastLayout() {
        return broadcastLayout;
    }

    public FrameLayout getNotificationLayout() {
        return notificationLayout;
    }
}
