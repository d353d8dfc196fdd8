/*
 * Binds the app to cling's AndroidUpnpService and passes its registry events on to the app's
 * IRegistryListener objects. When the service connects, the connection callback stores the
 * service, starts the process-wide MediaServer once, attaches each registered listener, sends
 * ACTION_BOUND locally and starts a network search. Listeners may be added before or after
 * binding: they are kept in a map to their cling wrappers and attached immediately or at the next
 * connect. When a remote device is added, its room name is read from its description before the
 * listener hears of the device.
 */
package org.evvizo.controller.cling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.evvizo.model.cling.CDevice;
import org.evvizo.model.cling.MediaServer;
import org.evvizo.model.upnp.ICallableFilter;
import org.evvizo.model.upnp.IRegistryListener;
import org.evvizo.model.upnp.IServiceListener;
import org.evvizo.model.upnp.IUpnpDevice;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

/**
 * The connection to the app's AndroidUpnpService. Once bound it starts the local media server,
 * hangs the registry listeners on the cling registry and searches the network.
 */
public class ServiceListener implements IServiceListener {

    private static final String TAG = "Cling.ServiceListener";
    /** Local broadcast sent once the UPnP service is bound (MainService listens to it). */
    public static final String ACTION_BOUND = "co.renvivex.bound";

    /**
     * Static, so one server is shared by every instance; startMediaServer creates it only while it
     * is null.
     */
    private static MediaServer mediaServer = null;

    private final Context mContext;
    /**
     * Set and cleared on the thread that delivers the connection callbacks but read from cling
     * threads, so readers copy it into a local first.
     */
    private volatile AndroidUpnpService upnpService;
    /**
     * Maps each caller's listener to its cling wrapper, so removeListener can find the wrapper,
     * and a listener added twice keeps a single wrapper. Guarded by its own monitor.
     */
    private final Map<IRegistryListener, CRegistryListener> listeners = new HashMap<>();

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Any other binder is ignored, so upnpService stays null and isConnected stays false.
            if (!(service instanceof AndroidUpnpService)) {
                Timber.e("onServiceConnected: not a UPnP service binder: %s", service);
                return;
            }
            Timber.d("Connected to the UPnP service");
            upnpService = (AndroidUpnpService) service;

            // Started before the listeners are attached and before the broadcast, so the server
            // exists by the time devices are reported and receivers act.
            startMediaServer();

            // Listeners added while the service was unbound are attached here.
            synchronized (listeners) {
                for (CRegistryListener listener : listeners.values()) {
                    attach(listener);
                }
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_BOUND));

            // Search asynchronously
            upnpService.getControlPoint().search();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Timber.d("Disconnected from the UPnP service");
            // The listeners stay in the map and are attached again at the next connect.
            upnpService = null;
        }
    };

    public ServiceListener(Context ctx) {
        mContext = ctx;
    }

    /**
     * Null until the UPnP service first connects, and also when the server failed to start.
     */
    public static MediaServer getMediaServer() {
        return mediaServer;
    }

    public static void setMediaServer(MediaServer server) {
        mediaServer = server;
    }

    @Override
    public ServiceConnection getServiceConnexion() {
        return serviceConnection;
    }

    /**
     * Null whenever isConnected is false.
     */
    public AndroidUpnpService getAndroidUpnpService() {
        return upnpService;
    }

    @Override
    public boolean isConnected() {
        return upnpService != null;
    }

    @Override
    public Collection<IUpnpDevice> getDeviceList() {
        ArrayList<IUpnpDevice> deviceList = new ArrayList<>();
        // Local copy, because the volatile field can become null between the check and the loop.
        AndroidUpnpService service = upnpService;
        if (service != null && service.getRegistry() != null) {
            for (Device device : service.getRegistry().getDevices()) {
                deviceList.add(new CDevice(device));
            }
        }
        return deviceList;
    }

    @Override
    public Collection<IUpnpDevice> getFilteredDeviceList(ICallableFilter filter) {
        ArrayList<IUpnpDevice> deviceList = new ArrayList<>();
        // Each device is wrapped anew by getDeviceList; the result is empty when the service is
        // not bound.
        for (IUpnpDevice device : getDeviceList()) {
            try {
                // The filter keeps the device between setDevice and call.
                synchronized (filter) {
                    filter.setDevice(device);
                    if (filter.call()) {
                        deviceList.add(device);
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "getFilteredDeviceList: check failed for %s", device.getDisplayString());
            }
        }
        return deviceList;
    }

    @Override
    public void addListener(IRegistryListener registryListener) {
        synchronized (listeners) {
            // A second add of the same listener does nothing.
            if (listeners.containsKey(registryListener)) {
                return;
            }
            CRegistryListener listener = new CRegistryListener(registryListener);
            listeners.put(registryListener, listener);
            // Attached now if bound; otherwise onServiceConnected attaches it later.
            if (upnpService != null) {
                attach(listener);
            }
        }
    }

    @Override
    public void removeListener(IRegistryListener registryListener) {
        // Removed under the lock, but the registry is called outside it.
        CRegistryListener listener;
        synchronized (listeners) {
            listener = listeners.remove(registryListener);
        }
        AndroidUpnpService service = upnpService;
        // When unbound, only the map entry is dropped.
        if (listener != null && service != null && service.getRegistry() != null) {
            service.getRegistry().removeListener(listener);
        }
    }

    /**
     * Hangs the listener on the registry and tells it, on a UPnP thread, of the devices already
     * there.
     */
    private void attach(final CRegistryListener listener) {
        // Called only from onServiceConnected and, while bound, from addListener, so the service
        // is not expected to be null here.
        final AndroidUpnpService service = upnpService;
        final Registry registry = service.getRegistry();
        registry.addListener(listener);
        // A copy taken after the listener is registered, so the replay below walks a fixed list
        // while the registry changes.
        final List<Device> known = new ArrayList<>(registry.getDevices());
        // Replays the existing devices on the executor cling supplies for registry listeners, off
        // the caller's thread.
        service.getConfiguration().getRegistryListenerExecutor().execute(() -> {
            for (Device device : known) {
                if (device instanceof RemoteDevice) {
                    listener.remoteDeviceAdded(registry, (RemoteDevice) device);
                } else if (device instanceof LocalDevice) {
                    listener.localDeviceAdded(registry, (LocalDevice) device);
                }
            }
        });
    }

    /**
     * Serves the app's audio on the address the UPnP stack uses (an IPv4 one preferably).
     */
    private void startMediaServer() {
        // Only the first connection creates the server; later reconnects reuse it.
        if (mediaServer != null) {
            return;
        }
        try {
            InetAddress chosen = null;
            Iterator<InetAddress> addresses = upnpService.getConfiguration().createNetworkAddressFactory().getBindAddresses();
            while (addresses.hasNext()) {
                InetAddress address = addresses.next();
                if (chosen == null || (!(chosen instanceof Inet4Address) && address instanceof Inet4Address)) {
                    chosen = address;
                }
            }
            if (chosen == null) {
                // Falls back to loopback when the stack reports no bind address.
                chosen = InetAddress.getLoopbackAddress();
            }
            mediaServer = new MediaServer(mContext, chosen.getHostAddress(), 0);
        } catch (Exception e) {
            // On failure mediaServer stays null, so the next connection tries again.
            Timber.e(e, "startMediaServer: the local media server could not start");
        }
    }

    /**
     * Reads the Sonos roomName of the root device from the device description.
     */
    private void readRoomName(RemoteDevice device) {
        AndroidUpnpService service = upnpService;
        // The UDN string is the key under which CDevice stores the room name.
        String uid = device.getIdentity().getUdn().getIdentifierString();
        if (service == null || device.getIdentity().getDescriptorURL() == null) {
            return;
        }
        try {
            // A blocking HTTP GET of the device description. It runs on the thread that delivers
            // remoteDeviceAdded, which waits for it.
            StreamResponseMessage response = service.get().getRouter().send(
                    new StreamRequestMessage(UpnpRequest.Method.GET, device.getIdentity().getDescriptorURL()));
            // With no usable description the room name is simply not set.
            if (response == null || response.getOperation().isFailed() || !response.hasBody()) {
                Timber.w("readRoomName: no description for %s", uid);
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, tag names are compared as they are written in the document.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response.getBodyString()));
            // root (1) > device (2) > roomName (3); embedded devices are deeper.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 3
                        && "roomName".equals(parser.getName())) {
                    // The first matching tag wins, and surrounding whitespace is removed.
                    CDevice.setRoomName(uid, parser.nextText().trim());
                    return;
                }
            }
        } catch (Exception e) {
            // Any parse or network failure is logged and leaves the room name unset; the device is
            // still reported.
            Timber.e(e, "readRoomName: %s", uid);
        }
    }

    /**
     * Passes the cling registry events on to an IRegistryListener.
     */
    private class CRegistryListener extends DefaultRegistryListener {

        /**
         * The app's listener that receives each event as a CDevice wrapper.
         */
        private final IRegistryListener registryListener;

        CRegistryListener(IRegistryListener registryListener) {
            this.registryListener = registryListener;
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            Timber.d("remoteDeviceAdded: %s", device.getDisplayString());
            // The room name is read first, so it is already stored when the app's listener
            // receives the device.
            readRoomName(device);
            registryListener.deviceAdded(new CDevice(device));
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            Timber.d("remoteDeviceRemoved: %s", device.getDisplayString());
            // Removal creates a fresh wrapper for the removed device.
            registryListener.deviceRemoved(new CDevice(device));
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            // Local devices get no room-name lookup.
            registryListener.deviceAdded(new CDevice(device));
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            registryListener.deviceRemoved(new CDevice(device));
        }
    }
}
