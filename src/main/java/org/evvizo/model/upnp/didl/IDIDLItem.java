package org.evvizo.model.upnp.didl;

/**
 * A media item that can be sent to a renderer.
 */
public interface IDIDLItem {

    String getURI();
}
