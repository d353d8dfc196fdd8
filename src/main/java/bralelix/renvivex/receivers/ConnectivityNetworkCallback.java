/*
 * Watches for an internet-capable Wi-Fi network. registerWifiListener gives the connectivity
 * manager a pending intent that starts MainService with action "NETWORK". It keeps that pending
 * intent in a static field so unregisterWifiListener can remove the registration later. When this
 * receiver itself gets a broadcast, it starts MainService in the foreground and then unregisters.
 */
package bralelix.renvivex.receivers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.core.content.ContextCompat;

import bralelix.renvivex.MainService;

import timber.log.Timber;

public class ConnectivityNetworkCallback extends BroadcastReceiver {

    public static final String CALLBACK_ACTION = "callback";

    /**
     * Shared by the static register and unregister methods; holds the last registered pending
     * intent, or null before the first registration.
     */
    private static PendingIntent sPendingIntent;

    public static void setPendingIntent(PendingIntent pendingIntent) {
        sPendingIntent = pendingIntent;
    }
    private static final String TAG = "ConnectivityNetwork";

    @SuppressLint("CheckResult")
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("onReceive: Network callback!");
        determineActionBasedOnCurrentNetwork(context);
    }


    /**
     * Sets the intent's MIME type to "NETWORK", not its action, and then drops the network
     * registration.
     */
    private void determineActionBasedOnCurrentNetwork(Context context) {
        Intent startService = new Intent(context, MainService.class);
        startService.setType("NETWORK");
        ContextCompat.startForegroundService(context, startService);
        unregisterWifiListener(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void registerWifiListener(Context context) {
        Timber.d("registerWifiListener: +");
        unregisterWifiListener(context);
        Intent startService = new Intent(context, MainService.class);
        startService.setAction("NETWORK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 0, startService, PendingIntent.FLAG_UPDATE_CURRENT);
            setPendingIntent(pendingIntent);
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            connectivityManager.registerNetworkCallback(request, pendingIntent);
        } else {
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,  startService, PendingIntent.FLAG_UPDATE_CURRENT);
            setPendingIntent(pendingIntent);
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            connectivityManager.registerNetworkCallback(request, pendingIntent);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void unregisterWifiListener(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (sPendingIntent != null) connectivityManager.unregisterNetworkCallback(sPendingIntent);
    }
}
