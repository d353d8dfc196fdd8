// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (the binder interface of the
// bound UPnP service); the UPnP stack behind it is jupnp relocated to org.fourthline.cling.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * What a client gets when it binds AndroidUpnpServiceImpl.
 */
public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
