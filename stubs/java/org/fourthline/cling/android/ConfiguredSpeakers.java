// Part of the Cling Android stand-in (see AndroidUpnpServiceImpl): replaces SSDP discovery with
// the list of device description URLs in the system property "renvivex.speakers".
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.RouterException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One pass over the configured speakers, run on every control point search. A speaker whose
 * description answers is announced like an SSDP "alive": a new one goes through jupnp's
 * RetrieveRemoteDescriptors (descriptor and service descriptors retrieved, device added to the
 * registry, registry listeners told), a known one only has its registration refreshed. A
 * registered device whose description no longer answers is removed, as an SSDP "byebye" would.
 */
class ConfiguredSpeakers implements Runnable {

    /** Comma-separated device description URLs; empty by default (no speakers). */
    static final String PROPERTY = "renvivex.speakers";
    /** Advertised maximum age given to the identities (unless the configuration overrides it). */
    private static final int MAX_AGE_SECONDS = 1800;

    private static final Logger log = LoggerFactory.getLogger(ConfiguredSpeakers.class);

    private final UpnpService upnpService;

    ConfiguredSpeakers(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    static List<URL> urls() {
        List<URL> urls = new ArrayList<>();
        for (String s : System.getProperty(PROPERTY, "").split(",")) {
            if (s.trim().isEmpty()) continue;
            try {
                urls.add(new URL(s.trim()));
            } catch (Exception e) {
                log.warn("Ignoring speaker description URL " + s + ": " + e);
            }
        }
        return urls;
    }

    /**
     * The local address the system would use to reach the given host (a connected UDP socket
     * sends nothing), or null.
     */
    static InetAddress localAddressTowards(String host) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), 9);
            InetAddress local = socket.getLocalAddress();
            return local == null || local.isAnyLocalAddress() ? null : local;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void run() {
        Router router = upnpService.getRouter();
        try {
            if (router == null || !router.isEnabled()) return;
        } catch (RouterException e) {
            return;
        }
        Set<String> alive = new HashSet<>();
        for (URL url : urls()) {
            try {
                StreamResponseMessage response = router.send(new StreamRequestMessage(UpnpRequest.Method.GET, url));
                if (response == null || response.getOperation().isFailed() || !response.hasBody()) {
                    log.info("Speaker description not available: " + url);
                    continue;
                }
                UDN udn = rootUdn(response.getBodyString());
                if (udn == null) {
                    log.warn("No UDN in speaker description: " + url);
                    continue;
                }
                alive.add(url.toString());
                RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn, MAX_AGE_SECONDS, url, null,
                        localAddressTowards(url.getHost()));
                if (!upnpService.getRegistry().update(identity)) {
                    new RetrieveRemoteDescriptors(upnpService, new RemoteDevice(identity)).run();
                }
            } catch (RouterException e) {
                log.info("Speaker search interrupted: " + e);
                return;
            } catch (Exception e) {
                log.warn("Speaker " + url + " could not be added: " + e);
            }
        }
        for (RemoteDevice device : new ArrayList<>(upnpService.getRegistry().getRemoteDevices())) {
            if (!alive.contains(String.valueOf(device.getIdentity().getDescriptorURL()))) {
                log.info("Speaker gone: " + device.getIdentity().getDescriptorURL());
                upnpService.getRegistry().removeDevice(device);
            }
        }
    }

    /** The UDN of the root device, i.e. the UDN child of the root element's device element. */
    static UDN rootUdn(String descriptorXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(descriptorXml.getBytes(StandardCharsets.UTF_8)));
        Element device = child(document.getDocumentElement(), "device");
        Element udn = device == null ? null : child(device, "UDN");
        return udn == null ? null : UDN.valueOf(udn.getTextContent().trim());
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                if (localName.equals(name)) return (Element) n;
            }
        }
        return null;
    }
}
