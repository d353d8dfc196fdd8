package org.evvizo.model.cling;

import org.evvizo.controller.upnp.IUpnpServiceController;
import org.evvizo.model.upnp.IDeviceDiscoveryObserver;
import org.evvizo.model.upnp.IServiceListener;
import org.evvizo.model.upnp.IUpnpDevice;
import org.evvizo.model.upnp.RendererDiscovery;

/**
 * Holds the renderer discovery; resume starts it on the service listener and pause stops it. No
 * renderer is ever selected: the app sends to every speaker.
 */
public abstract class UpnpServiceController implements IUpnpServiceController {

    protected static final String TAG = "UpnpServiceController";

    protected final RendererDiscovery rendererDiscovery = new RendererDiscovery();

    @Override
    public abstract IServiceListener getServiceListener();

    @Override
    public IUpnpDevice getSelectedRenderer() {
        return null;
    }

    @Override
    public RendererDiscovery getRendererDiscovery() {
        return rendererDiscovery;
    }

    @Override
    public void addRendererDiscoveryObserver(IDeviceDiscoveryObserver observer) {
        rendererDiscovery.addObserver(observer);
    }

    @Override
    public void pause() {
        rendererDiscovery.pause(getServiceListener());
    }

    @Override
    public void resume() {
        rendererDiscovery.resume(getServiceListener());
    }
}
