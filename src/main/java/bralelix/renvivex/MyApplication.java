/*
 * Sets up process-wide services when the app starts: App Center analytics and crash reporting, a
 * Timber logging tree, a persisted periodic CloudSyncService task, a notification channel, a
 * shared cached thread pool and a default uncaught-exception handler. The static getters expose
 * the objects created here, so they return null until onCreate has run. The main-service flag
 * lives only in memory and starts as false in each new process.
 */
package bralelix.renvivex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import co.renvivex.bralelix.R;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.services.CloudSyncService;

import timber.log.Timber;

public class MyApplication extends MultiDexApplication {
    /**
     * Milliseconds; the sync task's period is DELAY / 1000, so 60000 gives 60 seconds.
     */
    public static final int DELAY = 60000;
    public static final String CHANNEL_ID = "RENVIVEX.Channel.Foreground.Notification";
    /**
     * A cached pool creates threads as needed and reuses idle ones, with no fixed upper limit.
     */
    static ExecutorService globalExecutorThread;
    private static GcmNetworkManager mGcmNetworkManager;
    private static Context mContext;
    private static boolean isMainServiceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();

        AppCenter.start(this, "APP_CENTER_SECRET_PLACEHOLDER",
                Analytics.class, Crashes.class);

        Timber.plant(new CrashlyticsReportingTree());
        mGcmNetworkManager = GcmNetworkManager.getInstance(this);
        // setUpdateCurrent replaces any task already scheduled under the same tag instead of
        // adding another, and setPersisted keeps the schedule across device reboots.
        mGcmNetworkManager.schedule(new PeriodicTask.Builder().setService(CloudSyncService.class)
                .setTag(Constants.SyncSetting).setPeriod(DELAY / 1000).setPersisted(true).setUpdateCurrent(true).build());
        // The application context is stored rather than an activity, so keeping it in a static
        // field holds no screen in memory.
        mContext = getApplicationContext();
        createNotificationChannel(mContext);

        globalExecutorThread = Executors.newCachedThreadPool();


        // Database errors sign the user out and restart from the splash screen; any other error
        // goes on to the handler that was there before, such as the crash reporter's
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (e instanceof SQLiteException) {
                Timber.e(e, "Caught db exception");
                // The user is signed out before the splash screen is started, so the app comes
                // back in a signed-out state.
                Database.getInstance(getApplicationContext()).signout();
                SplashActivity.startSplashActivity(getApplicationContext());
            } else if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }

        });

    }

    private void createNotificationChannel(Context mContext) {
        // Notification channels exist only from API 26 (O), so on older versions nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = mContext.getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableVibration(false);
            // Turning off vibration and passing a null sound makes notifications on this channel
            // silent.
            mChannel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public static GcmNetworkManager getGcmNetworkManager() {
        return mGcmNetworkManager;
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isMainServiceRunning() {
        return isMainServiceRunning;
    }

    public static void setMainServiceRunning(boolean mainServiceRunning) {
        isMainServiceRunning = mainServiceRunning;
    }

    public static ExecutorService getGlobalExecutorThread() {
        return globalExecutorThread;
    }

}
