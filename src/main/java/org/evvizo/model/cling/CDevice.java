/*
 * Wraps a cling Device for the app's UPnP model. Identity and names are read from the device
 * metadata on each call, and a static table keyed by UID overrides the room name. Per-instance
 * volatile fields hold grouping and topology values that other code sets, plus the two renderer
 * states used around a broadcast. The two group actions find AVTransport and build a cling
 * callback that completes a SettableFuture with true on success or false on failure, then hand it
 * to execute, which also completes it with false if dispatch throws. Equality, hashing and sort
 * tie-breaks all use the UID.
 */
package org.evvizo.model.cling;

import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evvizo.model.upnp.IRendererCommand;
import org.evvizo.model.upnp.IRendererState;
import org.evvizo.model.upnp.IUpnpDevice;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;

import timber.log.Timber;

/**
 * IUpnpDevice over a cling Device. Each instance has its own states, coordinator flag and group;
 * the room name comes from a table filled when the device description is read (see setRoomName).
 */
public class CDevice implements IUpnpDevice {

    private static final String TAG = "CDevice";
    /**
     * UPnP service type name wrapped in UDAServiceType by both group actions.
     */
    private static final String AV_TRANSPORT = "AVTransport";

    /** Room names by UID, read from the Sonos roomName of the device descriptions. */
    private static final Map<String, String> roomNames = new ConcurrentHashMap<>();

    /**
     * The cling device is fixed for the life of this wrapper, so every getter re-reads its current
     * details.
     */
    private final Device device;
    /**
     * Final, so getPreviousState and getIntermediateState always return the same objects, and any
     * observers added to them stay attached.
     */
    private final RendererState previousState = new RendererState();
    private final RendererState intermediateState = new RendererState();
    /**
     * Volatile so a value written on one thread is seen by reads on another without locking.
     */
    private volatile String topologyState;
    private volatile boolean isCoordinator = false;
    private volatile IUpnpDevice group;

    /**
     * The room-name table and the group fields start empty, so until they are filled getRoomName
     * gives the friendly name and getGroup gives null.
     */
    public CDevice(Device device) {
        this.device = device;
    }

    /**
     * The table is static and keyed by UID, so a name stored while the description is read
     * outlives any one CDevice instance. A null uid or name is skipped, since ConcurrentHashMap
     * rejects null keys and values.
     */
    public static void setRoomName(String uid, String roomName) {
        if (uid != null && roomName != null) {
            roomNames.put(uid, roomName);
        }
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public String getUID() {
        // This string is the roomNames key and the basis of equals, hashCode and compareTo, and
        // addSpeaker puts it in the x-rincon URI.
        return device.getIdentity().getUdn().getIdentifierString();
    }

    @Override
    public String getRoomName() {
        // The fallback chain is room name, then friendly name, then cling's display string, so a
        // device without the first two shows its display string.
        String roomName = roomNames.get(getUID());
        return roomName != null ? roomName : getFriendlyName();
    }

    @Override
    public String getFriendlyName() {
        // Both details and the name are checked, because either may be absent in a partial
        // description.
        return device.getDetails() != null && device.getDetails().getFriendlyName() != null
                ? device.getDetails().getFriendlyName() : getDisplayString();
    }

    @Override
    public String getManufacturer() {
        // Gives an empty string instead of null when details, manufacturer details or the
        // manufacturer is missing, so callers need no null check.
        if (device.getDetails() == null || device.getDetails().getManufacturerDetails() == null
                || device.getDetails().getManufacturerDetails().getManufacturer() == null) {
            return "";
        }
        return device.getDetails().getManufacturerDetails().getManufacturer();
    }

    @Override
    public String getModelURL() {
        // Same empty-string rule as getManufacturer; the model URI is turned into text with
        // toString.
        if (device.getDetails() == null || device.getDetails().getModelDetails() == null
                || device.getDetails().getModelDetails().getModelURI() == null) {
            return "";
        }
        return device.getDetails().getModelDetails().getModelURI().toString();
    }

    @Override
    public String getDisplayString() {
        return device.getDisplayString();
    }

    @Override
    public boolean hasService(String typeName) {
        // findService also looks in the embedded devices (a Sonos MediaRenderer holds AVTransport
        // and RenderingControl).
        return device.findService(new UDAServiceType(typeName)) != null;
    }

    @Override
    public String getTopologyState() {
        return topologyState;
    }

    @Override
    public void setTopologyState(String topologyState) {
        this.topologyState = topologyState;
    }

    @Override
    public IRendererState getPreviousState() {
        return previousState;
    }

    @Override
    public IRendererState getIntermediateState() {
        return intermediateState;
    }

    @Override
    public boolean getIsCoordinator() {
        return isCoordinator;
    }

    @Override
    public void setIsCoordinator(boolean isCoordinator) {
        this.isCoordinator = isCoordinator;
    }

    @Override
    public IUpnpDevice getGroup() {
        return group;
    }

    @Override
    public void setGroup(IUpnpDevice group) {
        this.group = group;
    }

    /**
     * Sonos AVTransport action BecomeCoordinatorOfStandaloneGroup on this device.
     */
    @Override
    public SettableFuture<Boolean> becomeCoordinatorOfStandaloneGroup(IRendererCommand rendererCommand) {
        final SettableFuture<Boolean> result = SettableFuture.create();
        // findService gives null when neither the device nor its embedded devices offer
        // AVTransport, and a null action means the service lacks it, so both land in the
        // unsupported branch.
        Service service = device.findService(new UDAServiceType(AV_TRANSPORT));
        Action action = service == null ? null : service.getAction("BecomeCoordinatorOfStandaloneGroup");
        if (action == null) {
            Timber.w("becomeCoordinatorOfStandaloneGroup: not supported by %s", getRoomName());
            // The future is completed before returning, so a caller blocked on get() is released
            // at once for a device without the action.
            result.set(false);
            return result;
        }
        ActionInvocation invocation = new ActionInvocation(action);
        // InstanceID 0 addresses the default AVTransport instance.
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        // Success and failure each complete the future once. execute sets false only when dispatch
        // itself throws.
        execute(rendererCommand, new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                Timber.d("becomeCoordinatorOfStandaloneGroup: %s is standalone", getRoomName());
                result.set(true);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Timber.w("becomeCoordinatorOfStandaloneGroup failed for %s: %s", getRoomName(), defaultMsg);
                result.set(false);
            }
        }, result);
        return result;
    }

    /**
     * Makes member join this device's group: its AVTransport is set to x-rincon:<this UID>.
     */
    @Override
    public SettableFuture<Boolean> addSpeaker(final IUpnpDevice member, IRendererCommand rendererCommand) {
        final SettableFuture<Boolean> result = SettableFuture.create();
        // The action runs on the member's AVTransport, not this device's, because it is the member
        // that must switch its source.
        Service service = member.getDevice().findService(new UDAServiceType(AV_TRANSPORT));
        if (service == null) {
            Timber.w("addSpeaker: %s has no AVTransport", member.getRoomName());
            result.set(false);
            return result;
        }
        // Points the member at this coordinator, with empty URI metadata; for a coordinator UID
        // RINCON_A the member is sent x-rincon:RINCON_A.
        execute(rendererCommand, new SetAVTransportURI(service, "x-rincon:" + getUID(), "") {
            @Override
            public void success(ActionInvocation invocation) {
                Timber.d("addSpeaker: %s joined %s", member.getRoomName(), getRoomName());
                result.set(true);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Timber.w("addSpeaker: %s could not join %s: %s", member.getRoomName(), getRoomName(), defaultMsg);
                result.set(false);
            }
        }, result);
        return result;
    }

    /**
     * Shared by both actions: if the control point throws while submitting, the future gets false
     * so its waiter is not left hanging. Setting an already completed SettableFuture returns false
     * and changes nothing.
     */
    private static void execute(IRendererCommand rendererCommand, ActionCallback callback, SettableFuture<Boolean> result) {
        try {
            rendererCommand.getControlPoint().execute(callback);
        } catch (RuntimeException e) {
            Timber.e(e, "execute: ");
            result.set(false);
        }
    }

    @Override
    public int compareTo(IUpnpDevice other) {
        // String.valueOf turns a null room name into "null", so the compare cannot throw. Names
        // equal apart from case tie, e.g. "kitchen" and "Kitchen", and the UID decides their
        // order.
        int byRoom = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getRoomName()), String.valueOf(other.getRoomName()));
        return byRoom != 0 ? byRoom : getUID().compareTo(other.getUID());
    }

    @Override
    public boolean equals(Object o) {
        // Any IUpnpDevice with the same UID counts as equal, not only a CDevice; this matches
        // hashCode and is what DeviceDiscovery's contains and remove rely on.
        return o instanceof IUpnpDevice && getUID().equals(((IUpnpDevice) o).getUID());
    }

    @Override
    public int hashCode() {
        return getUID().hashCode();
    }

    @Override
    public String toString() {
        // Logs and any display built from toString show the room name.
        return getRoomName();
    }
}
