package org.evvizo.model.cling;

import org.evvizo.controller.upnp.IUpnpServiceController;
import org.evvizo.model.upnp.IDeviceDiscoveryObserver;
import org.evvizo.model.upnp.IServiceListener;
import org.evvizo.model.upnp.IUpnpDevice;
import org.evvizo.model.upnp.RendererDiscovery;

/**
 * Holds the renderer discovery and the selected renderer; resume starts the discovery on the
 * service listener and pause stops it.
 */
public abstract class UpnpServiceController implements IUpnpServiceController {

    protected static final String TAG = "UpnpServiceController";

    private IUpnpDevice renderer;
    protected final RendererDiscovery rendererDiscovery = new RendererDiscovery();

    @Override
    public abstract IServiceListener getServiceListener();

    @Override
    public IUpnpDevice getSelectedRenderer() {
        return renderer;
    }

    @Override
    public void setSelectedRenderer(IUpnpDevice renderer) {
        this.renderer = renderer;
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
    public void removeRendererDiscoveryObserver(IDeviceDiscoveryObserver observer) {
        rendererDiscovery.removeObserver(observer);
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
