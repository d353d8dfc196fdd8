/*
 * Runs the inherited device discovery with a new CallableContentDirectoryFilter on each
 * getCallableFilter call, so only ContentDirectory devices are kept. The selection and removal
 * hooks do nothing, and no device ever counts as selected.
 */
package org.evvizo.model.upnp;

public class ContentDirectoryDiscovery extends DeviceDiscovery {

    protected static final String TAG = "ContentDirectoryDeviceFragment";

    @Override
    protected ICallableFilter getCallableFilter() {
        return new CallableContentDirectoryFilter();
    }

    @Override
    protected void select(IUpnpDevice device) {
        select(device, false);
    }

    @Override
    protected void select(IUpnpDevice device, boolean persistent) {
        // Do nothing here
    }

    @Override
    protected boolean isSelected(IUpnpDevice device) {
        // Do nothing here
        return false;
    }

    @Override
    protected void removed(IUpnpDevice device) {
        // Do nothing here
    }
}
