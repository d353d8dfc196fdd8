package org.evvizo.controller.upnp;

import org.evvizo.model.upnp.IRegistryListener;
import org.evvizo.model.upnp.IUpnpDevice;

import timber.log.Timber;

/**
 * Implements the registry listener purely for diagnostics: each added or removed device is logged
 * at info level with its display string, and nothing else is changed.
 */
public class UpnpDebugListener implements IRegistryListener {
    protected final static String TAG = "ClingDebugListener";

    @Override
    public void deviceAdded(final IUpnpDevice device) {
        Timber.i("New device detected : " + device.getDisplayString());
    }

    @Override
    public void deviceRemoved(final IUpnpDevice device) {
        Timber.i("Device removed : " + device.getDisplayString());
    }
}
