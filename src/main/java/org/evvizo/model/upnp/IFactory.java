/*
 * Builds the UPnP service controller and renderer state, plus a renderer command tied to a given
 * state and controller.
 */
package org.evvizo.model.upnp;

import android.content.Context;

import org.evvizo.controller.upnp.IUpnpServiceController;

public interface IFactory {

	public IUpnpServiceController createUpnpServiceController(Context context);

	public IRendererCommand createRendererCommand(IRendererState _rendererState,
			IUpnpServiceController _upnpService);

	public ARendererState createRendererState();

}
