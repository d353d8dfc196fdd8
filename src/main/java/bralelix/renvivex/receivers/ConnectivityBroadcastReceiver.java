/*
 * On a Wi-Fi state change broadcast, starts MainService in the foreground with action "3" when the
 * device is connected over LAN or Wi-Fi and with action "2" otherwise; it ignores other actions.
 */
package bralelix.renvivex.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.MainService;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    @SuppressLint("CheckResult")
    @Override
    public void onReceive(Context context, Intent intent) {
        if  (intent.getAction().contentEquals("android.net.wifi.STATE_CHANGE")) {
            Intent startService = new Intent(context, MainService.class);
            if (ConnectivityHelper.isConnectedViaLanOrWifi(context)) {
                startService.setAction(String.valueOf(3));
            } else {
                startService.setAction(String.valueOf(2));
            }
            // A foreground start is needed because background service starts are restricted from
            // Android O on; the service must then call startForeground soon after.
            ContextCompat.startForegroundService(context, startService);
        }
    }

}
