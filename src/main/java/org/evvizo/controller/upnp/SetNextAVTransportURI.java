/*
 * Sends the UPnP AVTransport action SetNextAVTransportURI, which gives the renderer the URI to
 * play after the current item. The constructor builds the invocation and fills in InstanceID,
 * NextURI and NextURIMetaData; success only logs, and subclasses must supply failure.
 */
package org.evvizo.controller.upnp;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

import timber.log.Timber;

/**
 * AVTransport SetNextAVTransportURI on instance 0: queues uri to play when the current item ends.
 */
public abstract class SetNextAVTransportURI extends ActionCallback {

    /**
     * Uses instance 0 and empty metadata.
     */
    public SetNextAVTransportURI(Service service, String uri) {
        this(new UnsignedIntegerFourBytes(0), service, uri, "");
    }

    public SetNextAVTransportURI(UnsignedIntegerFourBytes instanceId, Service service, String uri, String metadata) {
        // The action is looked up by name on the given service.
        super(new ActionInvocation(service.getAction("SetNextAVTransportURI")));
        Timber.d("SetNextAVTransportURI: %s", uri);
        // The input names are the argument names the AVTransport action defines.
        getActionInvocation().setInput("InstanceID", instanceId);
        getActionInvocation().setInput("NextURI", uri);
        getActionInvocation().setInput("NextURIMetaData", metadata);
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Nothing else happens on success.
        Timber.d("SetNextAVTransportURI: done");
    }
}
