/*
 * Runs the app's long-lived foreground service, which turns UPnP renderer discovery on and off and
 * reports that state to the notification, the home-screen widgets and bound activities. onCreate
 * reads the stored setting, creates the static isEnabled observable and attaches
 * NotificationAndWidgetRenderer and BalanceWatcher to it, then calls enable or disable depending
 * on whether a LAN or Wi-Fi connection exists. enable registers the SMS, call, calendar and
 * network receivers, checks the balance, starts discovery in the searching state and arms two
 * handler timers. addedDevice moves the state to enabled, and the search timeout allows one retry
 * before it disables. disable tears down receivers, the renderer command and the shared
 * controller, and on Android N and later it either schedules an auto-enable job or registers a
 * Wi-Fi listener. The static fields isEnabled, upnpServiceController and rendererCommand are
 * shared with other classes through static accessors.
 */
package bralelix.renvivex;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.evvizo.controller.cling.RendererCommand;
import org.evvizo.controller.cling.ServiceController;
import org.evvizo.controller.cling.ServiceListener;
import org.evvizo.controller.upnp.IUpnpServiceController;
import org.evvizo.model.cling.RendererState;
import org.evvizo.model.upnp.IDeviceDiscoveryObserver;
import org.evvizo.model.upnp.IRendererCommand;
import org.evvizo.model.upnp.IUpnpDevice;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Speaker;
import bralelix.renvivex.networkRequests.ToneManager;
import bralelix.renvivex.receivers.CallStateListener;
import bralelix.renvivex.receivers.ConnectivityBroadcastReceiver;
import bralelix.renvivex.receivers.ConnectivityNetworkCallback;
import bralelix.renvivex.receivers.IncomingCalendarReceiver;
import bralelix.renvivex.receivers.IncomingSmsReceiver;
import bralelix.renvivex.receivers.OnQuickBroadcast;
import bralelix.renvivex.services.ConnectivityAutoEnableService;
import bralelix.renvivex.widget.NoticeAppWidgetProvider;

import timber.log.Timber;

/**
 * Class extending Android Service to handle SSDP device searching
 */
@SuppressWarnings("WeakerAccess")
public class MainService extends Service implements IDeviceDiscoveryObserver {

    /**
     * Shared enable state, created in onCreate; code that reads it assumes onCreate has already
     * run in this process.
     */
    public static EnableObservable isEnabled;

    /**
     * Delay in milliseconds before a requested stopForeground actually runs; the state is checked
     * again when the delay ends.
     */
    private static final long STOP_FOREGROUND_TIMEOUT = 2000;
    private static final String TAG = "MainService";
    /**
     * Search window of 15 s; the timeout runnable may rearm itself once, so a search with no
     * renderer found lasts up to 30 s.
     */
    private static final long SEARCHING_TIMEOUT = 1000 * 15;
    /**
     * Interval of 3 minutes between connectivity checks while discovery is active.
     */
    private static final long CHECK_TIMEOUT = 1000 * 60 * 3;
    /**
     * Cleared by showForegroundNotification; only setPaused sets it to true.
     */
    private static boolean paused = false;

    /**
     * Cached controller; disable sets it to null so the next getUpnpServiceController call obtains
     * a new one from ServiceController.getInstance.
     */
    private static ServiceController upnpServiceController;
    /**
     * Created lazily by getRendererCommand and cleared by destroyRendererCommand during disable.
     */
    private static IRendererCommand rendererCommand;
    /**
     * True from onCreate or onStartCommand until onDestroy.
     */
    private static boolean sRunning = false;

    private static Database mDb;
    public static volatile boolean isTTSEngineInitialized = false;

    /**
     * The single binder handed to every client in onBind.
     */
    private final IBinder mBinder = new LocalBinder();
    private Runnable mSearchTimeoutRunnable;
    private Runnable checkDisabledRunnable;
    /**
     * Set to true when startForeground runs and to false only when a delayed stop actually
     * executes.
     */
    private boolean isForegroundNotificationActive;
    private Handler mHandler;
    /**
     * Bound activity callbacks; setListener keeps entries unique, and the state, tone and balance
     * events are fanned out to each one.
     */
    private List<IActivityCallbacks> mServiceListeners = new ArrayList<>();
    private BroadcastReceiver onNetworkChange;
    private BroadcastReceiver onNewMsg;
    private TelephonyManager mTelMgr;
    private CallStateListener mCallListener;
    private BroadcastReceiver onNewCalendarEvent;
    private BroadcastReceiver onBound;
    private BroadcastReceiver onWidgetToggle;

    /**
     * Tracks whether a client is bound; disable calls stopSelf only when this is false.
     */
    private boolean mBound;

    /**
     * Intent extra key whose value is compared with the SONOFYSTATE names enabled and disabled.
     */
    public static final String STATUS = "Status";
    public static final String VOICE_FILE_STRING_ID = "Voice";
    /**
     * Constant id returned by getAudioId.
     */
    public static final long VOICE_FILE_ID = 9999L;

    // the temp file that the recorder actually records to
    private static String mTempAudioFilePath;
    private static Long audio_id;

    private static boolean isListening;

    /**
     * Starts as UNINITIALIZED; onCreate or updateToneSyncStatus moves it to SYNC_SUCCESSFUL or
     * SYNC_FAILED, and setListener starts a new sync unless it is SYNC_SUCCESSFUL.
     */
    private ToneSyncStatus mTonesSyncStatus = ToneSyncStatus.UNINITIALIZED;
    /**
     * Records whether the single search retry has been used. It is reset when a search starts,
     * gives up or ends in another state.
     */
    private SmartBoolean hasAlreadyRetriedAfterFailedSearch = new SmartBoolean(false);

    public static void setPaused(boolean paused) {
        MainService.paused = paused;
    }

    public static boolean isPaused() {
        return paused;
    }

    private ArrayList<IUpnpDevice> devices = new ArrayList<>();


    /**
     * Returns the cached command, otherwise builds one only when the controller's service listener
     * reports a connection. createRendererCommand can return null, which leaves the cache empty so
     * the next call tries again.
     */
    public static IRendererCommand getRendererCommand(Context appCtx) {
        if (rendererCommand != null) {
            return rendererCommand;
        } else {
            if (!getUpnpServiceController(appCtx).getServiceListener().isConnected()) {
                Timber.e("getRendererCommand: Not bound to UPNP service!");
                return null;
            } else {

                rendererCommand = createRendererCommand(createRendererState(), getUpnpServiceController(appCtx));
                return rendererCommand;
            }
        } // else
    } // getRendererCommand

    public static String getTempAudioFilePath() {
        return mTempAudioFilePath;
    }

    /**
     * Synchronized so concurrent callers share one instance; the application context is used so
     * the controller does not hold this service.
     */
    public synchronized static ServiceController getUpnpServiceController(final Context appCtx) {
        // Try to reuse previous controller created...
        if (upnpServiceController != null) {
            return upnpServiceController;
        }

        upnpServiceController = ServiceController.getInstance(appCtx.getApplicationContext());

        return upnpServiceController;
    } // getUpnpServiceController

    /**
     * Helper method to test is service is running
     */
    public static boolean isRunning() {
        return sRunning;
    }

    // Service Override Methods
    // ----------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStart");
        // Enters the foreground before any branch runs; a later disable drops the notification
        // only after STOP_FOREGROUND_TIMEOUT.
        showForegroundNotification();
        sRunning = true;

        // If notification access is granted but the listener is not bound, a reconnect is
        // requested.
        if (Notification.haveNotificationAccess(getApplicationContext())) {
            if (!NotificationListener.isBindedToNotificationListener) {
                Timber.d("onStartCommand: Reconnecting");
                NotificationListener.tryReconnectService(getApplicationContext());
            }
        }

        // A null intent, which a START_STICKY restart can deliver, skips all state changes below.
        if (intent != null) {
            // Branch order matters: the pause action, then type NETWORK, then action "2", then a
            // STATUS extra of disabled, and otherwise a plain network check.
            if (intent.getAction() != null && intent.getAction().contentEquals(getApplicationContext().getString(R.string.PauseAction))) {
                disable(false);
            } else if (intent.getType() != null && intent.getType().contentEquals("NETWORK")) {//From a new connection event.
                Timber.d("onStartCommand: Network change");
                //Check if the new network is of a valid type otherwise disable.

                if (isOnHomeNetwork(getApplicationContext())) {

                    // Enables only when the stored setting is on and the state is disabled, so a
                    // search or enabled session is not restarted.
                    if (Database.getInstance(getApplicationContext()).getSetting().isEnabled() && isEnabled.getState() == EnableObservable.SONOFYSTATE.disabled) {

                        enable();

                    }

                } else {
                    disable(false);
                }

            } else if (intent.getAction() != null && intent.getAction().contentEquals(String.valueOf(2))) {

                disable(false);

            } else if (EnableObservable.SONOFYSTATE.disabled.toString().equals(intent.getStringExtra(STATUS))) {
                // disable(true) marks the stop as user-initiated, which also cancels the
                // auto-enable job and Wi-Fi listener on Android N and later.
                disable(true); // the widget's footer turned it off
            } else {
                if (isOnHomeNetwork(getApplicationContext())) {

                    if (Database.getInstance(getApplicationContext()).getSetting().isEnabled() && isEnabled.getState() == EnableObservable.SONOFYSTATE.disabled) {

                        enable();

                    }

                } else {
                    disable(false);
                } // else
            } // else
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    } // onStartCommand

    @Override
    public void onCreate() {
        Timber.d("Main Service created");

        // Goes to the foreground at once, before settings or network state are read.
        showForegroundNotification();

        // Created on the thread running onCreate, so every posted runnable executes on that
        // looper.
        mHandler = new Handler();
        // Both runnables are built once and kept in fields so removeCallbacks in enable and
        // disable can match the exact instances posted earlier.
        mSearchTimeoutRunnable = getTimeoutRunnable();
        checkDisabledRunnable = getCheckDisabledRunnable();
        sRunning = true;
        Speaker.setContext(getApplicationContext());
        mDb = getApplicationDb();

        // With no stored setting a default row is created and the service starts in the disabled
        // state.
        if (mDb.getSetting() != null) {
            isEnabled = new EnableObservable(mDb.getSetting().isEnabled() ? EnableObservable.SONOFYSTATE.enabled : EnableObservable.SONOFYSTATE.disabled, getApplicationContext());

        } else {
            //Initialize settings
            mDb.initializeSetting();
            isEnabled = new EnableObservable(EnableObservable.SONOFYSTATE.disabled, getApplicationContext());
        }
        // The observer is attached before enable or disable below, so the first state change
        // already updates the notification, widgets and listeners.
        addEnableObserver(new NotificationAndWidgetRenderer());
        PersistentStorage.subscribeToBalanceObservable(new BalanceWatcher(), getApplicationContext());
        registerWidgetBroadcastReceiver();

        // Initial decision: enable only when connected through LAN or Wi-Fi and the setting is on.
        if (isOnHomeNetwork(getApplicationContext()) && mDb.getSetting().isEnabled()) {
            enable();
        } else {
            disable(false);
        }

        MyApplication.setMainServiceRunning(true);

        // The tone count is read on an io thread. When tones are present, mTonesSyncStatus is
        // written from that thread; otherwise syncTones delivers its result on the main thread.
        Single.fromCallable(() -> hasTones())
                .subscribeOn(Schedulers.io())
                .subscribe(hasTones -> {
                    // hasTones needs more than two rows; for example, two stored tones cause a
                    // sync.
                    if (!hasTones) {
                        syncTones();
                    } else {
                        mTonesSyncStatus = ToneSyncStatus.SYNC_SUCCESSFUL;
                    }
                });
    } // onCreate

    /**
     * While connected through LAN or Wi-Fi the runnable reposts itself every CHECK_TIMEOUT through
     * the field it is stored in; on the first check that finds no such connection it disables
     * without reposting.
     */
    private Runnable getCheckDisabledRunnable() {
        return () -> {
            if (!ConnectivityHelper.isConnectedViaLanOrWifi(getApplicationContext())) {
                disable(false);
            } else {
                mHandler.postDelayed(checkDisabledRunnable, CHECK_TIMEOUT);
            }
        };
    }

    /**
     * A cursor count of 3 or more counts as having tones.
     */
    private boolean hasTones() {
        Cursor cursor = Database.getInstance(getApplicationContext())
                .fetchAllTones();
        return cursor.getCount() > 2;
    }

    /**
     * The sync result is delivered on the main thread. With no account name it fails immediately
     * and also asks every listener to sign out.
     */
    @SuppressLint("CheckResult")
    public void syncTones() {
        if (hasValidAccountName()) {
            ToneManager.syncTones(getApplicationContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> {
                        updateToneSyncStatus(ToneSyncStatus.SYNC_SUCCESSFUL);
                    }, e -> {
                        Timber.e(e, "syncTones: ");
                        updateToneSyncStatus(ToneSyncStatus.SYNC_FAILED);
                    });
        } else {
            Timber.e(new Exception("Get account name was null during sync tones, this should never be the case"));
            updateToneSyncStatus(ToneSyncStatus.SYNC_FAILED);
            for (IActivityCallbacks callbacks : mServiceListeners) {
                callbacks.onNeedSignOut();
            }
        }
    }

    /**
     * hasValidSetting is evaluated first, so getAccountName is reached only when a setting row
     * exists.
     */
    private boolean hasValidAccountName() {
        return hasValidSetting(getApplicationContext())
                && !MyTools.isNullOrEmpty(Database.getInstance(getApplicationContext()).getSetting().getAccountName());
    }

    private static boolean hasValidSetting(Context appCtx) {
        return Database.getInstance(appCtx).getSetting() != null;
    }


    /**
     * Only SYNC_FAILED and SYNC_SUCCESSFUL change the stored status and notify listeners; any
     * other value is ignored.
     */
    private void updateToneSyncStatus(ToneSyncStatus status) {
        if (status == ToneSyncStatus.SYNC_FAILED) {
            mTonesSyncStatus = ToneSyncStatus.SYNC_FAILED;
            for (IActivityCallbacks callbacks : mServiceListeners) {
                callbacks.onToneSync(false);
            }
        } else if (status == ToneSyncStatus.SYNC_SUCCESSFUL) {
            mTonesSyncStatus = ToneSyncStatus.SYNC_SUCCESSFUL;
            for (IActivityCallbacks callbacks : mServiceListeners) {
                callbacks.onToneSync(true);
            }
        }
    }

    /**
     * Delegates directly to ConnectivityHelper.isConnectedViaLanOrWifi with no further check.
     */
    public static boolean isOnHomeNetwork(Context context) {
        return ConnectivityHelper.isConnectedViaLanOrWifi(context);
    }

    /**
     * Listens for local "ToggleNotice" broadcasts; the receiver object is created once and reused
     * by later registrations.
     */
    private void registerWidgetBroadcastReceiver() {
        if (onWidgetToggle == null) {
            onWidgetToggle = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Without a setting row, every listener is asked to sign out and the toggle is
                    // ignored.
                    if (Database.getInstance(getApplicationContext()).getSetting() == null) {

                        for (IActivityCallbacks callBack : mServiceListeners) {
                            callBack.onNeedSignOut();
                        }
                        return;
                    }

                    // A request to enable works only on LAN or Wi-Fi; otherwise the main activity
                    // is opened instead.
                    if (EnableObservable.SONOFYSTATE.enabled.toString().contentEquals(intent.getStringExtra(STATUS))) {
                        if (isOnHomeNetwork(getApplicationContext())) {
                            enable();
                        } else {
                            MainActivity.startMainActivity(getApplicationContext());
                        }
                    } else if (EnableObservable.SONOFYSTATE.disabled.toString().contentEquals(intent.getStringExtra(STATUS))) {
                        disable(true);
                    }
                }
            };
        } // if

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(onWidgetToggle, new IntentFilter("ToggleNotice"));
    }

    public ToneSyncStatus getTonesSyncStatus() {
        return this.mTonesSyncStatus;
    }

    /**
     * Returns the live list that addedDevice, removedDevice and disable modify.
     */
    public ArrayList<IUpnpDevice> getDevices() {
        return devices;
    }

    /**
     * First expiry while still searching sets the retry flag and waits another SEARCHING_TIMEOUT;
     * the second expiry resets the flag, schedules the notification stop, refreshes widgets and
     * disables. For example: enable at 0 s, retry at 15 s, disable at 30 s. If the state is no
     * longer searching, only the flag is reset.
     */
    public Runnable getTimeoutRunnable() {
        return () -> {

            if (isEnabled.getState() == EnableObservable.SONOFYSTATE.searching) {
                if (hasAlreadyRetriedAfterFailedSearch.getState()) {
                    hasAlreadyRetriedAfterFailedSearch.reset();
                    stopForegroundNotification();
                    updateWidgets();
                    disable(false);
                } else {
                    hasAlreadyRetriedAfterFailedSearch.set();
                    mHandler.postDelayed(mSearchTimeoutRunnable, SEARCHING_TIMEOUT);
                }
            } else {
                hasAlreadyRetriedAfterFailedSearch.reset();
            }

        };
    } // getTimeoutRunnable

    /**
     * Service override
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // A disabled service stops itself when its client unbinds; returning the default result
        // means no onRebind call follows.
        Timber.d("onUnbind: ");
        if (isEnabled.getState() == EnableObservable.SONOFYSTATE.disabled) {
            this.stopSelf();
        }
        mBound = false;
        return super.onUnbind(intent);
    }

    /**
     * Service override
     */
    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("OnBind");
        mBound = true;
        return mBinder;
    }

    @Override
    public void onDestroy() {

        // Passing true also removes the onBound receiver, which disable leaves in place; the
        // network and widget receivers are removed next.
        unregisterBroadcastReceivers(true);

        if (onNetworkChange != null) {
            getApplicationContext().unregisterReceiver(onNetworkChange);
            onNetworkChange = null;
        }

        if (onWidgetToggle != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(onWidgetToggle);
            onWidgetToggle = null;
        }

        MyApplication.setMainServiceRunning(false);
        sRunning = false;
        // Runs after sRunning is cleared; because userDisabled is false, on Android N and later
        // this still schedules the enable job or Wi-Fi listener.
        disable(false);

        super.onDestroy();
        Timber.d("Main Service has been destroyed");
    } // onDestroy


    /**
     * Create the temporary file that the audio recorder will record to
     *
     * @return success on whether files were configured successfully
     */
    public static boolean setupFilesForAudioRecording(Context context) {

        // Creates the Recordings folder under MyTools.getExternalDir when it does not exist, and
        // fails when it cannot be created.
        File dir = new File(MyTools.getExternalDir(context), "Recordings");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Timber.e("setupFilesForAudioRecording: Cannot make directories!");
            return false;
        }

        File tempAudioFile = new File(dir, "audioRecord_tmp.mp3");
        try {
            // createNewFile returns false for an existing file; that result is not checked, so an
            // existing file is reused and its path is stored.
            tempAudioFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Timber.e("Caught IO Exception");
            return false;
        }
        mTempAudioFilePath = tempAudioFile.getAbsolutePath();

        return true;
    }

    /**
     * Disables the service entirely and stops it.
     *
     * @see android.app.Service
     */
    public void destruct() {
        // Disables without user intent, then stops the service whether or not it is bound.
        disable(false);
        stopSelf();
    } // destruct

    public static final int DELAY_BETWEEN_DISABLE_MILLIS = 2000;

    // Service Utility Methods
    // ----------------------------------------------------------------
    public synchronized void enable() {

        // Clears pending timers and the retry flag first, so calling enable again does not stack
        // timeouts.
        mHandler.removeCallbacks(mSearchTimeoutRunnable);
        mHandler.removeCallbacks(checkDisabledRunnable);
        hasAlreadyRetriedAfterFailedSearch.reset();

        // Register Receivers
        registerReceivers();

        // Receivers are registered before the balance check, so they stay registered when enable
        // returns early at a zero balance.
        registerConnectivityReceiver();


        // With a zero balance the listeners are told, a toast is shown only when none are
        // attached, and the state is left unchanged.
        if (PersistentStorage.retrieveRemainingBalance(getApplicationContext()) == 0) {
            for (IActivityCallbacks callback : mServiceListeners) {
                callback.onBalanceIsZero();
            }
            if (mServiceListeners.size() == 0) {
                MyTools.displayToastMessage(getApplicationContext(), getString(R.string.balance_is_zero_message));
            }
            return;
        }

        // Enable speaker discovery for UPnP AV Renderer
        getUpnpServiceController(getApplicationContext()).addRendererDiscoveryObserver(this);

        // Start search and add timeout callback
        getUpnpServiceController(getApplicationContext()).resume();
        // The searching state lasts until addedDevice reports a renderer or a timer disables the
        // service.
        isEnabled.setState(EnableObservable.SONOFYSTATE.searching, false);

        // Arms the search timeout and the periodic connectivity check; disable removes both.
        mHandler.postDelayed(mSearchTimeoutRunnable, SEARCHING_TIMEOUT);
        mHandler.postDelayed(checkDisabledRunnable, CHECK_TIMEOUT);
    } // enable

    /**
     * Order: clear the device list, cancel the timers, publish disabled, which notifies observers,
     * pause discovery, handle the auto-enable job, unregister receivers, drop the renderer
     * command, then destroy the controller.
     */
    public void disable(boolean userDisabled) {
        devices.clear();

        // Unregister foreground stuff
        // ----------------------------------------------------------------
        mHandler.removeCallbacks(mSearchTimeoutRunnable);
        mHandler.removeCallbacks(checkDisabledRunnable);

        isEnabled.setState(EnableObservable.SONOFYSTATE.disabled, userDisabled);

        // Disable speaker discovery for UPnP AV Renderer
        // ----------------------------------------------------------------
        // Ensure UPnP service is paused...
        getUpnpServiceController(getApplicationContext()).pause();

        // User-initiated disables cancel the auto-enable job and Wi-Fi listener. Other disables
        // schedule the job while a LAN or Wi-Fi connection exists, and otherwise register the
        // Wi-Fi listener.
        if (userDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityAutoEnableService.stopEnableListenerJob(getApplicationContext());
                ConnectivityNetworkCallback.unregisterWifiListener(getApplicationContext());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (ConnectivityHelper.isConnectedViaLanOrWifi(getApplicationContext())) {
                    ConnectivityAutoEnableService.scheduleEnableListenerJob(getApplicationContext());
                } else {
                    ConnectivityNetworkCallback.registerWifiListener(getApplicationContext());
                }
            }
        }

        // false keeps the onBound receiver registered.
        unregisterBroadcastReceivers(false);
        unRegisterConnectivityReceiver();

        destroyRendererCommand();

        // getUpnpServiceController builds a controller when the cache is empty, so this condition
        // is true whenever getInstance returns an object.
        if(getUpnpServiceController(getApplicationContext()) != null){
            getUpnpServiceController(getApplicationContext()).destroy();
        }

        // Clearing the cache forces the next enable to work with a new controller.
        upnpServiceController = null;

        // A bound service keeps running while disabled, and onUnbind stops it later.
        if(!mBound){
            this.stopSelf();
        }

        // The stop is delayed and skipped if the state returns to enabled or searching in the
        // meantime.
        stopForegroundNotification();
    } // disable

    /**
     * Errors from pause are only logged, and the cached command is cleared in either case.
     */
    private void destroyRendererCommand() {
        if (rendererCommand != null) {
            try {
                rendererCommand.pause();
            } catch (Exception e) {
                Timber.e(e);
            }

            rendererCommand = null;
        } // if
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with the ids of every NoticeAppWidgetProvider instance, so
     * each widget redraws.
     */
    private void updateWidgets(){
        Intent intent = new Intent(getApplicationContext(), NoticeAppWidgetProvider.class);

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Use an array and EXTRA_APPWIDGET_IDS instead of AppWidgetManager.EXTRA_APPWIDGET_ID
        int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), NoticeAppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        getApplicationContext().sendBroadcast(intent);
        Timber.d("updateWidgets: ");
    }

    /**
     * Registers both receivers for local broadcast services,
     * and those internally available from Android.
     */
    public void registerReceivers() {

        // Registered once and only logs; it is removed only by unregisterBroadcastReceivers(true).
        if (onBound == null) {
            onBound = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Timber.d("Bound to upnp service");
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(onBound, new IntentFilter("co.renvivex.bound"));
        }

        // The permission is checked without prompting; without it, no SMS receiver is registered.
        if (MyTools.checkSMSPermsNotRequest(getApplicationContext())) {
            registerSMSReceiver();
        }

        // The call listener is attached once per mTelMgr lifetime, and
        // unregisterBroadcastReceivers sets mTelMgr to null.
        if (mTelMgr == null && MyTools.checkPhonePermsNoRequest(getApplicationContext())) {
            mTelMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            mCallListener = new CallStateListener(getApplicationContext());
            mTelMgr.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if (onNewCalendarEvent == null) {
            onNewCalendarEvent = createCalendarBroadcastReceiver();
            IntentFilter filter = new IntentFilter(CalendarContract.ACTION_EVENT_REMINDER);
            // An IntentFilter with no data scheme does not match intents that carry a data URI, so
            // the content scheme is needed for the reminder broadcasts to reach the receiver.
            filter.addDataScheme("content");
            getApplicationContext().registerReceiver(onNewCalendarEvent, filter);
        }
    }

    private static RendererState createRendererState() {
        return new RendererState();
    } // createRendererState

    /**
     * Returns null when either the Android UPnP service or its control point is missing. The cast
     * requires the controller's listener to be a ServiceListener.
     */
    private static IRendererCommand createRendererCommand(RendererState state, IUpnpServiceController upnpServiceController) {
        ServiceListener serviceListener = (ServiceListener) upnpServiceController.getServiceListener();
        AndroidUpnpService upnpService = serviceListener.getAndroidUpnpService();
        if (upnpService != null) {
            ControlPoint controlPoint = upnpService.getControlPoint();

            if (controlPoint != null)
                return new RendererCommand(controlPoint, state, upnpServiceController);
            else
                Timber.e("Control point is null while creating renderer command");

        } else {
            Timber.e("UPNPService is null while creating renderer command");
        }// else

        return null;
    } // createRendererCommand

    /**
     * The Wi-Fi network-state receiver is registered once; the null check prevents a second
     * registration.
     */
    public void registerConnectivityReceiver() {
        if (onNetworkChange == null) {
            onNetworkChange = createConnectivityBroadcastReceiver();
            getApplicationContext().registerReceiver(onNetworkChange, new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    public void unRegisterConnectivityReceiver() {
        if (onNetworkChange != null) {
            getApplicationContext().unregisterReceiver(onNetworkChange);
            onNetworkChange = null;
        }
    }

    /**
     * One receiver instance is registered for both SMS_RECEIVED and the MMS WAP push filter; the
     * null check prevents duplicates, and a single unregisterReceiver removes both registrations.
     */
    public void registerSMSReceiver() {
        if (onNewMsg == null) {
            IntentFilter filter = IntentFilter.create("android.provider.Telephony.WAP_PUSH_RECEIVED", "application/vnd.wap.mms-message");

            onNewMsg = createSMSBroadcastReceiver();
            getApplicationContext().registerReceiver(onNewMsg, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));

            //Note: This will receive a binary nonstandard message. Data is a pdu. Dont need to use it.
            getApplicationContext().registerReceiver(onNewMsg, filter);
        }
    }

    /**
     * This method removes the receivers once the upnp service has been destroyed.
     */
    public void unregisterBroadcastReceivers(boolean widgetReceiver) {

        if (onNewMsg != null) {
            getApplicationContext().unregisterReceiver(onNewMsg);
            onNewMsg = null;
        }

        if (mTelMgr != null) {
            mTelMgr.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
            mTelMgr = null;
        }

        if (onNewCalendarEvent != null) {
            getApplicationContext().unregisterReceiver(onNewCalendarEvent);
            onNewCalendarEvent = null;
        }

        if (widgetReceiver && onBound != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(onBound);
            onBound = null;
        }
    } // unregisterBroadcastReceivers


    private BroadcastReceiver createConnectivityBroadcastReceiver() {
        return new ConnectivityBroadcastReceiver();
    }

    /**
     * Observers attached here are notified by EnableObservable on each state change.
     */
    public void addEnableObserver(Observer obs) {
        isEnabled.addObserver(obs);
        Timber.d("Observer added");
    }

    /**
     * Forces the observable to notify its observers, then also pushes the current state to each
     * listener directly.
     */
    public void refreshObservables() {
        isEnabled.update();
        for (IActivityCallbacks callback : mServiceListeners) {
            callback.onNewState(isEnabled.getState());
        }
    }

    /**
     * Adds the listener once. It reports tone success at once when sync already succeeded, and
     * otherwise starts another sync, even if one is already running.
     */
    public void setListener(IActivityCallbacks listener) {
        if (!mServiceListeners.contains(listener)) {
            mServiceListeners.add(listener);
        }
        if (mTonesSyncStatus == ToneSyncStatus.SYNC_SUCCESSFUL) {
            listener.onToneSync(true);
        } else {
            syncTones();
        }
    }

    public void removeListener(IActivityCallbacks listener) {
        if (mServiceListeners.contains(listener)) {
            mServiceListeners.remove(listener);
        }
    }

    protected BroadcastReceiver createSMSBroadcastReceiver() {
        return new IncomingSmsReceiver();
    }

    protected BroadcastReceiver createCalendarBroadcastReceiver() {
        return new IncomingCalendarReceiver();
    }

    /**
     * Lazily caches the Database singleton in the static field.
     */
    public Database getApplicationDb() {
        if (mDb == null) {
            mDb = Database.getInstance(getApplicationContext());
        }

        return mDb;
    }

    public static void setIsListening(boolean listening){
        isListening = listening;
    }

    public static boolean isListening(){
        return isListening;
    }

    @Override
    public void addedDevice(IUpnpDevice device) {
        Timber.d("addedDevice: %s", device.getFriendlyName());
        // Duplicates are detected with equals, so a device reported twice is stored once.
        if(!devices.contains(device)) {
            devices.add(device);
        }
        Timber.d("Totals Speakers: %d", devices.size());

        // The second argument is true only when the state changes to enabled; afterwards the
        // pending search timeout finds a non-searching state and just resets the retry flag.
        if (isEnabled.getState() != EnableObservable.SONOFYSTATE.enabled) // on audio devices added
        {
            isEnabled.setState(EnableObservable.SONOFYSTATE.enabled, true);
        } else {
            isEnabled.setState(EnableObservable.SONOFYSTATE.enabled, false);
        }
    }

    @Override
    public void removedDevice(IUpnpDevice device) {
        Timber.d("removedDevice: %s", device.getFriendlyName());
        devices.remove(device);
        Timber.d("Totals Speakers: %d", devices.size());
        // Removing the last device disables without user intent; otherwise observers are simply
        // refreshed.
        if (devices.size() > 0) {

            isEnabled.update();
        } else {
            disable(false);
        }
    }

    /**
     * Enabled or searching keeps the foreground notification, while any other state schedules its
     * delayed removal. Widgets and listeners are updated on every notification.
     */
    public class NotificationAndWidgetRenderer implements java.util.Observer {

        @Override
        public void update(Observable observable, Object o) {
            EnableObservable enableState = (EnableObservable) observable;

            if(enableState.getState() == EnableObservable.SONOFYSTATE.enabled || enableState.getState() == EnableObservable.SONOFYSTATE.searching){
                showForegroundNotification();
            }else{
                stopForegroundNotification();
            }

            updateWidgets();

            for (IActivityCallbacks callback : mServiceListeners) {
                callback.onNewState(enableState.getState());
            }
        }
    }

    /**
     * A balance of 0 disables as if the user had done it and posts a notification that opens
     * BillingActivity. The update argument must be an Integer.
     */
    public class BalanceWatcher implements java.util.Observer {

        @Override
        public void update(Observable observable, Object o) {
            int newBalance = (Integer) o;

            if (newBalance == 0) {
                disable(true);
                Intent billingIntent = new Intent(getApplicationContext(), BillingActivity.class);
                PendingIntent activityIntent = PendingIntent.getActivity(getApplicationContext(), 0, billingIntent, 0);
                MyTools.sendNotification(getString(R.string.balance_is_zero_message), getApplicationContext(), activityIntent);
            }
        }
    }

    /**
     * The foreground notification is dropped 2000 ms later rather than at once, unless the service
     * is enabled or searching again by then.
     */
    private void stopForegroundNotification(){

        mHandler.postDelayed(() -> {
            // The state is read when the delay ends, not when it was scheduled.
            if (isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled || isEnabled.getState() == EnableObservable.SONOFYSTATE.searching) {
                return;
            }
            stopForeground(true);
            isForegroundNotificationActive = false;
        }, STOP_FOREGROUND_TIMEOUT);
    }

    /**
     * Clears the paused flag and starts or refreshes the foreground notification with the Enabled
     * text.
     */
    public void showForegroundNotification() {
        setPaused(false);
        startForeground(Constants.FOREGROUND_NOTIFICATION_ID, OnQuickBroadcast.createNotification(
                getApplicationContext().getString(R.string.Enabled),
                getApplicationContext()));
        isForegroundNotificationActive = true;
    }

    /**
     * Returns VOICE_FILE_ID; the audio_id field is not read.
     */
    public static long getAudioId(){
        return VOICE_FILE_ID;
    }

    /**
     * Callbacks for bound activities; the service calls them on state changes, tone sync results,
     * missing account data and zero balance.
     */
    public interface IActivityCallbacks {
        void onNewState(EnableObservable.SONOFYSTATE newState);

        void onToneSync(boolean success);

        void onNeedSignOut();

        void onBalanceIsZero();
    }

    /**
     * Lets a bound client reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            // Return this instance of MainService so clients can call public methods
            return MainService.this;
        }
    }
}
