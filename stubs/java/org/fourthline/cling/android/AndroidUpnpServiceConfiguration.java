// Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceConfiguration, built on the
// relocated jupnp DefaultUpnpServiceConfiguration. It opens no multicast or datagram socket and no
// HTTP server; HTTP requests to devices go through HttpURLConnection (URLConnectionStreamClient).
package org.fourthline.cling.android;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.transport.spi.DatagramIO;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        // false: do not refuse to run on an Android runtime (jupnp's default configuration does).
        super(0, 0, false);
    }

    /**
     * jupnp's executor drops an action submitted after shutdown, and its Future then never
     * completes. Here such an action is cancelled, so whoever waits on it is released.
     */
    @Override
    protected ExecutorService createDefaultExecutorService() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) super.createDefaultExecutorService();
        executor.setRejectedExecutionHandler((action, pool) -> cancel(action));
        return executor;
    }

    /** Actions still queued at shutdown are cancelled too. */
    @Override
    public void shutdown() {
        for (Runnable action : getDefaultExecutorService().shutdownNow()) {
            cancel(action);
        }
    }

    private static void cancel(Runnable action) {
        if (action instanceof Future) {
            ((Future<?>) action).cancel(false);
        }
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new SpeakerRouteAddressFactory(streamListenPort, multicastResponsePort);
    }

    @Override
    public StreamClient createStreamClient() {
        return new URLConnectionStreamClient(getSyncProtocolExecutorService());
    }

    /** No SSDP listening: RouterImpl skips a null receiver. */
    @Override
    public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
        return null;
    }

    /** No unicast datagram socket, so searches and announcements send nothing. */
    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
        return null;
    }

    /** No HTTP server: no local devices are served and GENA callbacks are not received. */
    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return null;
    }
}
