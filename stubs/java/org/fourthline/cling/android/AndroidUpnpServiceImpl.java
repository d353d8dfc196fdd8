// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl: a bound Android service
// running the relocated jupnp stack with the no-multicast AndroidUpnpServiceConfiguration.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.ControlPointImpl;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;

/**
 * Starts the UPnP stack in onCreate and shuts it down in onDestroy. Speakers are not found by SSDP:
 * every search of the control point (the start-up one included) reads the description URLs listed
 * in the system property "renvivex.speakers" and adds those devices through jupnp's own
 * remote-device path (see ConfiguredSpeakers).
 */
public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new StandInUpnpService(createConfiguration());
        upnpService.startup();
    }

    /**
     * Override to tune the configuration (registry maintenance, maximum age of remote devices).
     */
    protected AndroidUpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public UpnpService get() {
            return upnpService;
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }

    /**
     * jupnp's service whose control point also reads the configured speakers on every search.
     */
    static class StandInUpnpService extends UpnpServiceImpl {

        StandInUpnpService(UpnpServiceConfiguration configuration) {
            super(configuration);
        }

        @Override
        protected ControlPoint createControlPoint(ProtocolFactory protocolFactory, Registry registry) {
            final UpnpService service = this;
            return new ControlPointImpl(getConfiguration(), protocolFactory, registry) {
                @Override
                public void search(UpnpHeader searchType, int mxSeconds) {
                    // The SSDP search finds no datagram transport and sends nothing.
                    super.search(searchType, mxSeconds);
                    getConfiguration().getAsyncProtocolExecutor().execute(new ConfiguredSpeakers(service));
                }
            };
        }
    }
}
