/*
 * Wraps the GetZoneGroupState action as a cling callback. On success it reads the ZoneGroupState
 * output and passes it to received as a string, or as null when the output or its value is
 * missing. Failure handling is left to subclasses.
 */
package org.evvizo.zonegrouptopology;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Sonos ZoneGroupTopology GetZoneGroupState: hands the ZoneGroupState XML to received.
 */
public abstract class GetZoneGroupState extends ActionCallback {

    public GetZoneGroupState(Service service) {
        super(new ActionInvocation(service.getAction("GetZoneGroupState")));
    }

    @Override
    public void success(ActionInvocation invocation) {
        ActionArgumentValue value = invocation.getOutput("ZoneGroupState");
        received(invocation, value == null || value.getValue() == null ? null : value.getValue().toString());
    }

    public abstract void received(ActionInvocation invocation, String zoneGroupState);
}
