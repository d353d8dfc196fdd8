// Part of the Cling Android stand-in (see AndroidUpnpServiceConfiguration): a jupnp
// NetworkAddressFactory that accepts the loopback interface, so the router starts on a machine
// whose only reachable speakers are on 127.0.0.1.
package org.fourthline.cling.android;

import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The bind addresses are the local addresses the system routes the configured speakers through
 * (127.0.0.1 for speakers on this machine), the loopback address when no speaker is configured.
 * The interfaces are the ones holding those addresses. Nothing is bound here: the configuration
 * creates no socket on them.
 */
class SpeakerRouteAddressFactory implements NetworkAddressFactory {

    private static final Logger log = LoggerFactory.getLogger(SpeakerRouteAddressFactory.class);

    private final int streamListenPort;
    private final int multicastResponsePort;
    private final List<InetAddress> bindAddresses = new ArrayList<>();
    private final List<NetworkInterface> networkInterfaces = new ArrayList<>();

    SpeakerRouteAddressFactory(int streamListenPort, int multicastResponsePort) {
        this.streamListenPort = streamListenPort;
        this.multicastResponsePort = multicastResponsePort;
        Set<InetAddress> addresses = new LinkedHashSet<>();
        for (URL url : ConfiguredSpeakers.urls()) {
            InetAddress local = ConfiguredSpeakers.localAddressTowards(url.getHost());
            if (local != null) addresses.add(local);
        }
        if (addresses.isEmpty()) addresses.add(InetAddress.getLoopbackAddress());
        for (InetAddress address : addresses) {
            try {
                NetworkInterface ni = NetworkInterface.getByInetAddress(address);
                if (ni == null) continue;
                bindAddresses.add(address);
                if (!networkInterfaces.contains(ni)) networkInterfaces.add(ni);
            } catch (Exception e) {
                log.warn("No interface for " + address + ": " + e);
            }
        }
        // The interface names in this system property are only logged and filter nothing, whereas
        // jupnp's own NetworkAddressFactoryImpl limits itself to the interfaces the property
        // lists.
        log.debug("Interfaces requested by " + SYSTEM_PROPERTY_NET_IFACES + ": "
                + System.getProperty(SYSTEM_PROPERTY_NET_IFACES) + "; using " + bindAddresses);
    }

    @Override
    public InetAddress getMulticastGroup() {
        try {
            return InetAddress.getByName("239.255.255.250");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getMulticastPort() {
        return 1900;
    }

    @Override
    public int getMulticastResponsePort() {
        return multicastResponsePort;
    }

    @Override
    public int getStreamListenPort() {
        return streamListenPort;
    }

    @Override
    public Iterator<NetworkInterface> getNetworkInterfaces() {
        return new ArrayList<>(networkInterfaces).iterator();
    }

    @Override
    public Iterator<InetAddress> getBindAddresses() {
        // RouterImpl may remove an address through this iterator.
        return bindAddresses.iterator();
    }

    @Override
    public boolean hasUsableNetwork() {
        return !bindAddresses.isEmpty();
    }

    @Override
    public Short getAddressNetworkPrefixLength(InetAddress inetAddress) {
        InterfaceAddress address = interfaceAddress(inetAddress);
        return address == null ? null : address.getNetworkPrefixLength();
    }

    @Override
    public byte[] getHardwareAddress(InetAddress inetAddress) {
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
            return ni == null ? null : ni.getHardwareAddress();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public InetAddress getBroadcastAddress(InetAddress inetAddress) {
        InterfaceAddress address = interfaceAddress(inetAddress);
        return address == null ? null : address.getBroadcast();
    }

    @Override
    public InetAddress getLocalAddress(NetworkInterface networkInterface, boolean isIPv6, InetAddress remoteAddress) {
        // The networkInterface argument is ignored here: the address comes from the route towards
        // the remote host, else the first bind address of the asked family, whereas jupnp's own
        // factory first looks for a bind address in the remote's subnet and then takes one from
        // the given interface.
        InetAddress local = ConfiguredSpeakers.localAddressTowards(remoteAddress.getHostAddress());
        if (local != null) return local;
        for (InetAddress address : bindAddresses) {
            if ((address instanceof Inet6Address) == isIPv6) return address;
        }
        throw new IllegalStateException("No local address reachable by " + remoteAddress);
    }

    @Override
    public void logInterfaceInformation() {
        for (NetworkInterface ni : networkInterfaces) {
            log.info("Interface " + ni.getName() + " " + ni.getInterfaceAddresses());
        }
    }

    private InterfaceAddress interfaceAddress(InetAddress inetAddress) {
        for (NetworkInterface ni : networkInterfaces) {
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                if (address.getAddress().equals(inetAddress)) return address;
            }
        }
        return null;
    }
}
