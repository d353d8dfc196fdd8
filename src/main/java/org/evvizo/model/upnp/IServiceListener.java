package org.evvizo.model.upnp;

import android.content.ServiceConnection;

import java.util.Collection;

/**
 * The app's side of the connection to the UPnP service: the devices in its registry and the
 * listeners told of their arrival and departure.
 */
public interface IServiceListener {

    ServiceConnection getServiceConnexion();

    boolean isConnected();

    /**
     * Adds a listener; once connected it is told at once of the devices already known.
     */
    void addListener(IRegistryListener registryListener);

    void removeListener(IRegistryListener registryListener);

    Collection<IUpnpDevice> getDeviceList();

    /**
     * The known devices the filter accepts; a device whose check throws is left out.
     */
    Collection<IUpnpDevice> getFilteredDeviceList(ICallableFilter filter);
}
