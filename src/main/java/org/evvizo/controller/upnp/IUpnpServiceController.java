package org.evvizo.controller.upnp;

import org.evvizo.model.upnp.ContentDirectoryDiscovery;
import org.evvizo.model.upnp.IDeviceDiscoveryObserver;
import org.evvizo.model.upnp.IServiceListener;
import org.evvizo.model.upnp.IUpnpDevice;
import org.evvizo.model.upnp.RendererDiscovery;
import org.fourthline.cling.model.meta.LocalDevice;

/**
 * Runs the UPnP service for the app: discovery while resumed, the devices found and the renderer
 * chosen.
 */
public interface IUpnpServiceController {

    IUpnpDevice getSelectedRenderer();

    IServiceListener getServiceListener();

    RendererDiscovery getRendererDiscovery();

    ContentDirectoryDiscovery getContentDirectoryDiscovery();

    void addRendererDiscoveryObserver(IDeviceDiscoveryObserver observer);

    void addDevice(LocalDevice device);

    void removeDevice(LocalDevice device);

    boolean isConnected();

    void pause();

    void resume();
}
