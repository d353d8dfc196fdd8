package org.evvizo.model.upnp;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Watches the UPnP registry while resumed and keeps the devices its filter accepts. Observers are
 * told on the main thread; a new observer is first told of the devices already accepted.
 */
public abstract class DeviceDiscovery {

    protected static final String TAG = "DeviceDiscovery";

    private final BrowsingRegistryListener browsingRegistryListener = new BrowsingRegistryListener();
    private final List<IDeviceDiscoveryObserver> observers = new ArrayList<>();
    private final List<IUpnpDevice> accepted = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DeviceDiscovery() {
    }

    public void resume(IServiceListener serviceListener) {
        serviceListener.addListener(browsingRegistryListener);
    }

    public void pause(IServiceListener serviceListener) {
        serviceListener.removeListener(browsingRegistryListener);
        synchronized (accepted) {
            accepted.clear();
        }
    }

    public void addObserver(IDeviceDiscoveryObserver observer) {
        final List<IUpnpDevice> known;
        synchronized (observers) {
            if (observers.contains(observer)) {
                return;
            }
            observers.add(observer);
        }
        synchronized (accepted) {
            known = new ArrayList<>(accepted);
        }
        mainHandler.post(() -> {
            for (IUpnpDevice device : known) {
                observer.addedDevice(device);
            }
        });
    }

    protected abstract ICallableFilter getCallableFilter();

    protected abstract void select(IUpnpDevice device);

    protected abstract void select(IUpnpDevice device, boolean persistent);

    protected abstract boolean isSelected(IUpnpDevice device);

    protected abstract void removed(IUpnpDevice device);

    private List<IDeviceDiscoveryObserver> observers() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }

    /**
     * Runs the filter on the UPnP thread that reports the device, because a check may wait on the
     * network (the renderer filter reads the zone topology).
     */
    private class BrowsingRegistryListener implements IRegistryListener {

        @Override
        public void deviceAdded(final IUpnpDevice device) {
            ICallableFilter filter = getCallableFilter();
            boolean accept;
            try {
                // The filter keeps the device between setDevice and call, so checks run one at a
                // time.
                synchronized (filter) {
                    filter.setDevice(device);
                    accept = filter.call();
                }
            } catch (Exception e) {
                Timber.e(e, "deviceAdded: filter failed for %s", device.getDisplayString());
                accept = false;
            }
            if (!accept) {
                Timber.d("deviceAdded: not accepted: %s", device.getDisplayString());
                return;
            }
            synchronized (accepted) {
                if (accepted.contains(device)) {
                    return;
                }
                accepted.add(device);
            }
            mainHandler.post(() -> {
                for (IDeviceDiscoveryObserver observer : observers()) {
                    observer.addedDevice(device);
                }
            });
        }

        @Override
        public void deviceRemoved(final IUpnpDevice device) {
            synchronized (accepted) {
                if (!accepted.remove(device)) {
                    return;
                }
            }
            mainHandler.post(() -> {
                removed(device);
                for (IDeviceDiscoveryObserver observer : observers()) {
                    observer.removedDevice(device);
                }
            });
        }
    }
}
