/*
 * On boot, starts MainService directly when the device is on its home network. Otherwise it waits
 * for the database on a background thread and reads the stored setting. If the setting exists and
 * is enabled on Android N or later, it either schedules the auto-enable job when already on LAN or
 * Wi-Fi, or registers the Wi-Fi listener to react once such a network appears.
 */
package bralelix.renvivex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainService;
import bralelix.renvivex.services.ConnectivityAutoEnableService;

import timber.log.Timber;

/**
 * Restarts the service or the network listener when the phone reboots.
 */
public class MyBootCompleteBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("onReceive: On boot called");
        if(MainService.isOnHomeNetwork(context)){
            ContextCompat.startForegroundService(context, (new Intent(context, MainService.class)));
        }else{
            // Gets the database instance on the broadcast thread before the background work
            // starts.
            Database.getInstance(context);
            // There is no observeOn, so both the setting read and the scheduling or registering
            // below run on the io scheduler. goAsync keeps the broadcast, and so the process,
            // alive until that work is done.
            final PendingResult pendingResult = goAsync();
            Single.fromCallable(() -> getDatabaseSetting(context))
                    .subscribeOn(Schedulers.io())
                    .doFinally(pendingResult::finish)
                    .subscribe(hasSettings -> {
                        // The setting is read again here even though hasSettings already checked
                        // it.
                        if(hasSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Database.getInstance(context).getSetting() != null) {
                            if (Database.getInstance(context).getSetting().isEnabled()) {
                                if(ConnectivityHelper.isConnectedViaLanOrWifi(context)) {
                                    ConnectivityAutoEnableService.scheduleEnableListenerJob(context);
                                }else{
                                    ConnectivityNetworkCallback.registerWifiListener(context);
                                }
                            }
                        }
                    }, e -> Timber.e(e, "onReceive: Caught exception trying to get db setting"));
        }
    }

    /**
     * Polls up to 5 times at 200 ms, about one second in all, for the database to be created, then
     * reports whether a setting exists either way. An interrupted sleep does not count as an
     * attempt. If reading the setting throws, it signs out and reads once more; an exception from
     * that second read fails the Single, and the error handler in onReceive logs it.
     */
    private boolean getDatabaseSetting(Context context) {
        Database database = Database.getInstance(context);
        int maxAttempts = 5;
        int attempts = 0;
        while (!database.isCreated() && attempts < maxAttempts) {
            try {
                Thread.sleep(200);
                attempts++;
            } catch (InterruptedException e) {
                Timber.e(e, "getDatabaseSetting: ");
                e.printStackTrace();
            }
        }
        boolean hasSettings = true;
        try {
            hasSettings = Database.getInstance(context).getSetting() != null;
        } catch (Exception e) {
            database.signout();
            hasSettings = Database.getInstance(context).getSetting() != null;
        }
        return hasSettings;
    }

}
