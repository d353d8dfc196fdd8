package org.evvizo.model.upnp;

/**
 * Told on the main thread of every device a discovery accepts and of every accepted device that
 * goes away.
 */
public interface IDeviceDiscoveryObserver {

    void addedDevice(IUpnpDevice device);

    void removedDevice(IUpnpDevice device);
}
