/*
 * Accepts a device only when it offers a ContentDirectory service; setDevice must come before
 * call, and clear has nothing to reset.
 */
package org.evvizo.model.upnp;

public class CallableContentDirectoryFilter implements ICallableFilter {

    private IUpnpDevice device;

    @Override
    public void setDevice(IUpnpDevice _device)
    {
        device=_device;
    }

    @Override
    public Boolean call() throws Exception {
        return device.hasService("ContentDirectory");
    }

    @Override
    public void clear() {

    }
}
