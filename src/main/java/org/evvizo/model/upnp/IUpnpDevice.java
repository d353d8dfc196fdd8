package org.evvizo.model.upnp;

import com.google.common.util.concurrent.SettableFuture;

import org.fourthline.cling.model.meta.Device;

/**
 * A UPnP device found on the network, as the app sees it. Two devices are equal when they have the
 * same UDN; devices sort by room name.
 */
public interface IUpnpDevice extends Comparable<IUpnpDevice> {

    /**
     * The UDN without its "uuid:" prefix, e.g. RINCON_000E58XXXXXX01400; the same identifier the
     * zone group topology uses.
     */
    String getUID();

    /** The Sonos roomName of the device description, the friendly name when there is none. */
    String getRoomName();

    String getFriendlyName();

    String getManufacturer();

    String getModelURL();

    String getDisplayString();

    /**
     * True when the device or one of its embedded devices offers a service of this UPnP type name,
     * e.g. "AVTransport".
     */
    boolean hasService(String typeName);

    Device getDevice();

    /** The last ZoneGroupState received from this device, null before. */
    String getTopologyState();

    void setTopologyState(String topologyState);

    /** The state read before a broadcast, restored after it. */
    IRendererState getPreviousState();

    /** The state polled while a broadcast plays. */
    IRendererState getIntermediateState();

    boolean getIsCoordinator();

    void setIsCoordinator(boolean isCoordinator);

    /** The coordinator of the group this device belongs to, null when it coordinates. */
    IUpnpDevice getGroup();

    void setGroup(IUpnpDevice group);

    /**
     * Asks the device to leave its group. The future yields true once the device accepted, false
     * when it refused or did not answer.
     */
    SettableFuture<Boolean> becomeCoordinatorOfStandaloneGroup(IRendererCommand rendererCommand);

    /**
     * Makes member join the group this device coordinates. The future yields true once the member
     * accepted, false otherwise.
     */
    SettableFuture<Boolean> addSpeaker(IUpnpDevice member, IRendererCommand rendererCommand);
}
