package bralelix.renvivex.Helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import bralelix.renvivex.Exceptions.NoInetException;
import timber.log.Timber;

/**
 * Network state helpers: internet reachability, LAN/Wi-Fi checks and the names of the network
 * interfaces UPnP may bind to.
 */
public class ConnectivityHelper {

    /**
     * Address probed by hasActiveInternetConnection; it answers with an empty 204 when the
     * internet is reachable.
     */
    public static final String CONNECTIVITY_URL = System.getProperty("renvivex.connectivity.url",
            "http://clients3.google.com/generate_204");
    private static final int PROBE_TIMEOUT_MS = 3000;

    private ConnectivityHelper() {
    }

    /**
     * Blocking reachability probe: an HTTP GET on CONNECTIVITY_URL that must answer 2xx/3xx.
     * Call it off the main thread; on the main thread the request still runs on its own thread.
     */
    public static boolean hasActiveInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Timber.d("hasActiveInternetConnection: no active network");
            return false;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return probe();
        }
        AtomicBoolean result = new AtomicBoolean(false);
        Thread thread = new Thread(() -> result.set(probe()), "connectivity-probe");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    private static boolean probe() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CONNECTIVITY_URL).openConnection();
            connection.setConnectTimeout(PROBE_TIMEOUT_MS);
            connection.setReadTimeout(PROBE_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            return code >= 200 && code < 400;
        } catch (IOException | RuntimeException e) {
            Timber.w("hasActiveInternetConnection: %s", e.toString());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * True when the active network is Wi-Fi or Ethernet (the speakers' LAN).
     */
    public static boolean isConnectedViaLanOrWifi(Context context) {
        return isActiveNetworkOfType(context, true);
    }

    private static boolean isActiveNetworkOfType(Context context, boolean orEthernet) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI
                || (orEthernet && info.getType() == ConnectivityManager.TYPE_ETHERNET))) {
            return true;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || (orEthernet && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)));
    }

    /**
     * Names of the network interfaces that are up and not virtual, e.g. "wlan0", "eth0". The
     * loopback interface is included when speakers are given by the "renvivex.speakers" setting
     * (local speakers on 127.0.0.1).
     */
    public static Iterable<String> getConnectedInterfaceNames() throws NoInetException, SocketException {
        boolean includeLoopback = System.getProperty("renvivex.speakers") != null;
        List<String> names = new ArrayList<>();
        List<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces() == null
                ? Collections.emptyList() : Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface networkInterface : interfaces) {
            if (!networkInterface.isUp() || networkInterface.isVirtual()) continue;
            if (networkInterface.isLoopback() && !includeLoopback) continue;
            names.add(networkInterface.getName());
        }
        if (names.isEmpty()) {
            throw new NoInetException();
        }
        return names;
    }
}
