/*
 * Callable device test: call setDevice, then call for the verdict; clear drops cached state.
 */
package org.evvizo.model.upnp;

import java.util.concurrent.Callable;

public interface ICallableFilter extends Callable<Boolean> {
    public void setDevice(IUpnpDevice device);
    public void clear();
}
