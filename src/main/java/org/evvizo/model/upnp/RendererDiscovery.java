/*
 * Runs the inherited device discovery with one shared CallableRendererFilter. Pausing discovery
 * clears the filter's cached hidden-speaker list, so the topology is read again later. The
 * selection and removal hooks do nothing.
 */
package org.evvizo.model.upnp;

public class RendererDiscovery extends DeviceDiscovery {

    protected static final String TAG = "RendererDiscovery";

    /**
     * Kept in a field so its topology cache lasts across devices until pause.
     */
    private ICallableFilter mRendererFilter = new CallableRendererFilter();

    @Override
    public void pause(IServiceListener _listener) {
        super.pause(_listener);
        mRendererFilter.clear();
    }

    @Override
    public ICallableFilter getCallableFilter() {
        return mRendererFilter;
    }

    @Override
    protected void select(IUpnpDevice device) {
        select(device, false);
    }

    @Override
    protected void select(IUpnpDevice device, boolean persistent) {

    }

    @Override
    protected boolean isSelected(IUpnpDevice device) {
        return false;
    }

    @Override
    protected void removed(IUpnpDevice device) {

    }
}
