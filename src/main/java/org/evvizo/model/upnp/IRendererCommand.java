/*
 * Declares the renderer operations: playback, pause and stop, volume and mute, seeking, setting
 * URIs, and refreshes of media, position and topology information. Most methods name their target
 * device and either return a Future or declare InterruptedException, ExecutionException and
 * TimeoutException, so callers may block on the outcome. CallableRendererFilter, for example,
 * waits on the Future from getZoneGroupTopology and then reads the device's topology state.
 */
package org.evvizo.model.upnp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.evvizo.model.cling.RendererState;
import org.evvizo.model.upnp.didl.IDIDLItem;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.support.model.PositionInfo;

import bralelix.renvivex.services.BroadcastMsgIntentService;

public interface IRendererCommand {

	ControlPoint getControlPoint();

	RendererState getRendererState();

	void subscribe(IUpnpDevice currentDevice);

	void launchItem(IUpnpDevice _renderer, IDIDLItem _item);

	void resume();

	void pause();

    /**
     * CallableRendererFilter checks the returned Future for null, calls get on it, and only then
     * parses the device's topology state.
     */
    Future getZoneGroupTopology(IUpnpDevice device) throws InterruptedException, ExecutionException, TimeoutException;

	/**
	 * Update information about current track
	 * 
	 * @param rendererDevice
	 */
	Future updateMediaInfo(IUpnpDevice rendererDevice) throws InterruptedException, ExecutionException, TimeoutException;

	Future setVolume(IUpnpDevice device, int _value) throws InterruptedException, ExecutionException, TimeoutException;

	Future updateVolume(IUpnpDevice device) throws InterruptedException, ExecutionException, TimeoutException;

	Future updatePositionInfo(IUpnpDevice device) throws InterruptedException, ExecutionException, TimeoutException;

	void commandStop(IUpnpDevice device) throws InterruptedException, ExecutionException, TimeoutException;

	/**
	 * Like commandToggle, toggleMute and setMute, this takes no device argument, unlike most other
	 * commands here.
	 */
	void commandPause();

	void commandPlay(IUpnpDevice device) throws InterruptedException, ExecutionException, TimeoutException;

	void commandToggle();

	void commandSeek(IUpnpDevice device, String _target);

	void commandSeekTrack(IUpnpDevice device) throws InterruptedException, ExecutionException, TimeoutException;

	void updateFull(IUpnpDevice rendererDevice) throws InterruptedException, ExecutionException, TimeoutException;

	void updateIntermediateStatus(IUpnpDevice rendererDevice) throws InterruptedException, ExecutionException, TimeoutException;

	void toggleMute();

	void setMute(boolean mute);

	void setURINoPlay(IUpnpDevice device, String uri) throws InterruptedException, ExecutionException, TimeoutException;

	void setNextUriNoPlay(IUpnpDevice device, String uri) throws InterruptedException, ExecutionException, TimeoutException;

	/**
	 * Unlike setURINoPlay, this takes no URI string and reports success through the given
	 * listener.
	 */
	void setURIWithMetaNoPlay(IUpnpDevice device, BroadcastMsgIntentService.OnSuccessListener onSuccessListener) throws InterruptedException, ExecutionException, TimeoutException;

	/**
	 * Takes the device last, unlike the other device methods, together with a PositionInfo named
	 * seekTo.
	 */
	void setURIAndSeekToPrevious(String uri, PositionInfo seekTo, IUpnpDevice device);
}
