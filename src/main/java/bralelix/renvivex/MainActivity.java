/*
 * Builds the MainView screen and, on first creation only, adds the broadcast and notifications
 * fragments into their containers. Two tabs switch which of those containers is visible.
 * MainService is started as a foreground service and is also bound between onStart and onStop,
 * with this activity registered as its listener. The service's callbacks set up the speaker list
 * again when the state is searching, sign the user out, or show a balance snackbar.
 */
package bralelix.renvivex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import org.evvizo.view.RendererDeviceFragment;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Views.BroadcastFragment;
import bralelix.renvivex.Views.MainView;
import bralelix.renvivex.Views.NotificationsFragment;
import bralelix.renvivex.Views.StatusFragment;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.networkRequests.AuthManager;
import co.renvivex.bralelix.R;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * The main screen: the drawer frame (MainView), the status panel and speaker list, and the
 * Broadcast and Notifications tabs. It keeps MainService running and signs out when it asks.
 */
public class MainActivity extends AppCompatActivity implements MainService.IActivityCallbacks {

    /**
     * Root view. It supplies the tab layout, both fragment containers, the drawer layout and the
     * nav drawer with its speaker list.
     */
    private MainView mMainView;
    /**
     * Non-null only between onServiceConnected and either onStop or onServiceDisconnected, so
     * every use must check for null.
     */
    private MainService mService;
    /**
     * The same instance must go to bindService in onStart and to unbindService in onStop.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process LocalBinder that MainService returns from its
            // bind.
            mService = ((MainService.LocalBinder) service).getService();
            // After this call, the service delivers onNewState, onNeedSignOut and onBalanceIsZero
            // to this activity.
            mService.setListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService. Clearing the field stops later calls into a dead service.
            mService = null;
        }
    };

    public static void startMainActivity(Context context) {
        // NEW_TASK lets a non-activity context such as a service start this activity. SINGLE_TOP
        // reuses an instance already on top instead of stacking a second one.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainView = new MainView(this);
        setContentView(mMainView);
        // When the activity is recreated, the fragment manager restores these fragments itself,
        // and adding them again would duplicate them. commitNow attaches them before the tabs are
        // wired.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.broadcast_layout, new BroadcastFragment())
                    .add(R.id.notifications_layout, new NotificationsFragment())
                    .commitNow();
        }
        TabLayout tabs = mMainView.getTabLayout();
        // Tab order is part of the contract with showTab: position 0 is broadcast and position 1
        // is notifications.
        tabs.addTab(tabs.newTab().setText(R.string.BroadcastAction));
        tabs.addTab(tabs.newTab().setText(R.string.notification));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // TabLayout selects the first tab added, so this normally passes 0 and the broadcast
        // container starts visible.
        showTab(tabs.getSelectedTabPosition());
        // A started service outlives its bound clients, so the unbind in onStop does not stop
        // MainService.
        ContextCompat.startForegroundService(this, new Intent(this, MainService.class));
    }

    /**
     * Exactly one container is visible. Position 1 shows notifications; every other value,
     * including -1 when no tab is selected, shows broadcast.
     */
    private void showTab(int position) {
        mMainView.getBroadcastLayout().setVisibility(position == 1 ? View.GONE : View.VISIBLE);
        mMainView.getNotificationLayout().setVisibility(position == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the drawer already exists. The fragment can still be null, hence
        // the check.
        RendererDeviceFragment speakers = mMainView.getNavDrawer().getRendererDeviceFragment();
        if (speakers != null) {
            speakers.setup(this);
        }
        showTutorialOnFirstRun(speakers);
    }

    private void showTutorialOnFirstRun(RendererDeviceFragment speakers) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        StatusFragment status = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.StatusFragment);
        // Shows the tutorial only once: it is skipped when the status fragment is absent or the
        // learned flag is already stored.
        if (status == null || prefs.getBoolean(Constants.HAS_USER_LEARNED, false)) {
            return;
        }
        status.showEnableHelper((prompt, state) -> {
            // Only a focal press or a dismissal marks the tutorial as learned. Other prompt states
            // leave the flag unset, so it shows again on the next run.
            if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED
                    || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                prefs.edit().putBoolean(Constants.HAS_USER_LEARNED, true).apply();
                // Only a focal press chains into the speaker-list prompt inside the drawer.
                if (speakers != null && state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                    speakers.showSpeakerHelper(mMainView.getNavDrawer());
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        PersistentStorage.subscribeToBalanceObservable(mMainView, getApplicationContext());
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this, MainService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        PersistentStorage.removeObserver(mMainView);
        // The listener is removed before unbinding, so the service cannot call into a stopped
        // activity.
        if (mService != null) {
            mService.removeListener(this);
            mService = null;
        }
        // Must match the bindService in onStart; unbinding a connection that was never bound
        // throws IllegalArgumentException.
        unbindService(mConnection);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 23: the notification-access settings screen opened by Notification.checkNotificationAccess.
        if (requestCode == Constants.NOTIFICATIONACCESSREQUEST && Notification.haveNotificationAccess(this)) {
            NotificationListener.tryReconnectService(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (mMainView.getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
            mMainView.getDrawerLayout().closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewState(EnableObservable.SONOFYSTATE newState) {
        // Each enable builds a new UPnP controller (disable destroys the old one): the speaker list
        // registers with it again.
        RendererDeviceFragment speakers = mMainView.getNavDrawer().getRendererDeviceFragment();
        // Only the searching state triggers setup; every other state is ignored here.
        if (newState == EnableObservable.SONOFYSTATE.searching && speakers != null) {
            speakers.setup(this);
        }
    }

    @Override
    public void onToneSync(boolean success) {
    }

    @Override
    public void onNeedSignOut() {
        // The application context is used because this activity finishes right away. The sign-out
        // callback then starts the splash screen after finish.
        Context context = getApplicationContext();
        Database.getInstance(context).signout();
        AuthManager.getInstance(context).signOut(context, v -> SplashActivity.startSplashActivity(context));
        finish();
    }

    @Override
    public void onBalanceIsZero() {
        // The action opens billing from this activity while the snackbar is showing.
        Snackbar.make(mMainView, R.string.balance_is_zero_message, Snackbar.LENGTH_LONG)
                .setAction(R.string.fill_up_balance, v -> BillingActivity.launchActivity(this, 0))
                .show();
    }
}
