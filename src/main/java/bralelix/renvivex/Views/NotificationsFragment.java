/*
 * Shows the notification records stored in the local database as a list and keeps that list in
 * step with a bound MainService. onViewCreated builds the ContentView, adds a scroll listener for
 * the floating button, binds to the service and registers a local broadcast receiver. When the
 * service connects, the fragment registers itself as the service's callback listener and wires the
 * trigger and search buttons, which both need the service. The service's onToneSync answer decides
 * whether stored notifications are shown or first pulled from the cloud. Later update broadcasts
 * and updateAdapter calls reload the records from the database, and mService is shared by all
 * these paths and is null whenever no service is connected.
 */
package bralelix.renvivex.Views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainService;
import bralelix.renvivex.controller.FabClickListener;
import bralelix.renvivex.controller.ListenListAdapter;
import bralelix.renvivex.controller.NotificationRecyclerAdaptor;
import bralelix.renvivex.controller.SearchClickListener;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

/*
    This is the fragment that contains the list of data records from the database

 */
public class NotificationsFragment extends Fragment
        implements MainService.IActivityCallbacks,
        ListenListAdapter.OnUpdateNotificationListListener {

    /**
     * Replaced by a new adapter on every setUpNotificationView run. updateNotificationListAdapter
     * only swaps its cursor, so it does nothing to the list until a first adapter exists.
     */
    private NotificationRecyclerAdaptor mNotificationRecyclerAdapter;
    private MainService mService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; bindToMainService reads it
     * to skip a second bind.
     */
    private boolean mBound;

    private ServiceConnection mConnection;
    private ContentView mContentView;
    private BroadcastReceiver mNotificationUpdatedReceiver;
    /**
     * Starts false for every new fragment instance, so each instance may restart a failed tone
     * sync once.
     */
    private boolean mSyncRestarted;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.content_renvivex, container, false);
    }

    public NotificationsFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Service callbacks to this fragment stop before the binding is released, so no
        // IActivityCallbacks arrive after destruction. mService is null until the service
        // connects and again after it disconnects.
        if (mService != null) {
            mService.removeListener(this);
        }

        // mConnection is assigned only by bindToMainService, which onViewCreated calls, so
        // unbinding here relies on the view having been created.
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        getArguments();
        // Convert to mContentView object
        mContentView = new ContentView(getActivity(), view);
        // While the list is dragged, the floating button shrinks out of the way; getScrollListener
        // shows the rule.
        mContentView.getNotificationRecyclerView().addOnScrollListener(getScrollListener());

        bindToMainService();

        // Any local broadcast with this action reloads the whole list from the database. The
        // receiver lives as long as the view: onDestroyView unregisters it.
        mNotificationUpdatedReceiver = getNotificationUpdatedReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNotificationUpdatedReceiver,
                new IntentFilter("renvivex.bralelix.notificationsUpdated"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNotificationUpdatedReceiver);
    }

    private void bindToMainService() {
        // When already bound, the earlier mConnection is kept, and onDestroy unbinds that one.
        if (!mBound) {
            mConnection = getServiceConnection();

            Intent intent = new Intent(getContext(), MainService.class);

            // BIND_AUTO_CREATE starts the service if it is not running, and BIND_IMPORTANT raises
            // the priority of the service's process. The connection callbacks arrive later, so
            // mService is still null when this returns.
            getActivity().bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        }
    }

    private BroadcastReceiver getNotificationUpdatedReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.d("onReceive: Received notification update");
                // Each broadcast runs a fresh query and installs a new adapter rather than
                // changing the cursor of the old one.
                setUpNotificationView();
            }
        };
    }

    /**
     * Reads a boolean from the default shared preferences and gives false when the key was never
     * written.
     */
    private boolean userHasLearned(String pref) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(pref, false);
    }

    /**
     * Used when records exist: the list replaces the loading animation.
     */
    private void makeLoadingInvisible() {
        mContentView.getLoadingAnimation().setVisibility(View.GONE);
        mContentView.getNotificationRecyclerView().setVisibility(View.VISIBLE);
    }

    /**
     * Used when the query returns no rows: the animation stands in for the empty list, and
     * INVISIBLE keeps the list's layout space.
     */
    private void makeListInvisible() {
        mContentView.getNotificationRecyclerView().setVisibility(View.INVISIBLE);
        mContentView.getLoadingAnimation().setVisibility(View.VISIBLE);
    }

    private void setUpNotificationView() {

        // The query runs on an IO thread and the result comes back on the main thread, where it is
        // safe to change view visibility and set the adapter.
        Single.create(new SingleOnSubscribe<Cursor>() {
            @Override
            public void subscribe(SingleEmitter<Cursor> emitter) throws Exception {
                Cursor cursor = Database.getInstance(getContext()).fetchAllNotifications();

                emitter.onSuccess(cursor);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Cursor>() {
                    @Override
                    public void accept(Cursor cursor) throws Exception {
                        // For example, a count of 0 leaves the loading animation showing, while a
                        // count of 5 shows the list.
                        if (cursor.getCount() != 0) {
                            makeLoadingInvisible();
                        } else {
                            makeListInvisible();
                        }

                        // Gets mService as it is at this moment, which is null if the update comes
                        // before the service connects.
                        mNotificationRecyclerAdapter = new NotificationRecyclerAdaptor(getContext(), cursor, getActivity(), mService);
                        mContentView.getNotificationRecyclerView().setAdapter(mNotificationRecyclerAdapter);
                    }
                });


    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Timber.d("Service connected");

                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mService = binder.getService();

                // From now on the service sends its IActivityCallbacks here, including onToneSync,
                // which starts the first display of the list.
                mService.setListener(NotificationsFragment.this);
                mBound = true;

                // Both buttons are wired only here, because FabClickListener needs the connected
                // service; until a connection, the buttons have no click listener from this
                // fragment.
                if ( mContentView != null) {
                    mContentView.getTriggerButton().setOnClickListener(getTriggerFabClickListener());
                    mContentView.getSearchButton().setOnClickListener(getSearchFabClickListener());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Timber.d("Service disconnected");

                mService = null;
                mBound = false;
            }
        };
    }

    @SuppressLint("CheckResult")
    private void showNotifications() {
        // Runs the query on the calling thread. With no rows, notifications are requested from the
        // cloud instead of showing an empty list; a later update broadcast then reloads the list.
        Cursor notificationCursor = Database.getInstance(getContext()).fetchAllNotifications();

        if (notificationCursor.getCount() == 0) {
            Notification.pullNotificationsFromCloud(getContext());
        } else {
            setUpNotificationView();
        }
    }

    private boolean hasTones() {
        Cursor toneCursor = Database.getInstance(getContext()).fetchAllTones();

        // True only with three or more tones: a count of 2 gives false, and a count of 3 gives
        // true.
        return toneCursor.getCount() > 2;
    }

    private View.OnClickListener getTriggerFabClickListener() {
        // Created anew on each connection, so the listener holds the service that was current when
        // it was made.
        return new FabClickListener(getContext(), getActivity(), this, mService);
    }

    private View.OnClickListener getSearchFabClickListener() {
        return new SearchClickListener(getActivity(), this);
    }

    private void updateNotificationListAdapter() {

        // The count comes from one query, and the adapter gets a second, fresh cursor from
        // another.
        if (Database.getInstance(getContext()).fetchAllNotifications().getCount() != 0) {
            makeLoadingInvisible();
        } else {
            makeListInvisible();
        }

        if (mNotificationRecyclerAdapter != null) {
            mNotificationRecyclerAdapter.changeCursor(Database.getInstance(getContext()).fetchAllNotifications());
        }
    }

    /**
     * The fragment reacts only to tone syncs and adapter updates; balance, sign-out and state
     * callbacks are left empty.
     */
    @Override
    public void onBalanceIsZero() {

    }

    @Override
    public void onNeedSignOut() {

    }

    @Override
    public void onNewState(EnableObservable.SONOFYSTATE newState) {

    }

    @Override
    public void onToneSync(boolean result) {
        // Notifications are shown only after a successful sync that left more than two tones and
        // the PA tone. Otherwise the sync is started again, once per fragment: its own answer
        // would otherwise start it again at once, without end.
        if (result && hasTones() && hasPATone()) {
            showNotifications();
        } else {
            Timber.e(new Throwable(), "onToneSync: Tone sync failed");
            if (!mSyncRestarted) {
                mSyncRestarted = true;
                mService.syncTones();
            }
        }
    }

    private boolean hasPATone() {
        // A null result means no tone is stored under the name held in the PA_tone string
        // resource.
        return Database.getInstance(getContext()).fetchToneByName(getContext().getString(R.string.PA_tone)) != null;
    }

    @Override
    public void updateAdapter() {
        updateNotificationListAdapter();
    }

    private RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Dragging scales the button to 0, and idle scales it back to 1. The settling
                // state between the two changes nothing, so the button stays hidden until the list
                // stops.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ViewCompat.animate(mContentView.getFabButton()).scaleX(0).scaleY(0).start();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ViewCompat.animate(mContentView.getFabButton()).scaleX(1f).scaleY(1f).start();
                }
            }
        };
    }
}
