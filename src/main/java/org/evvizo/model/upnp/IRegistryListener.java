package org.evvizo.model.upnp;

/**
 * Told of every device entering or leaving the UPnP registry, on a UPnP thread.
 */
public interface IRegistryListener {

    void deviceAdded(IUpnpDevice device);

    void deviceRemoved(IUpnpDevice device);
}
