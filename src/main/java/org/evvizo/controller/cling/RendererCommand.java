/*
 * Sends UPnP AVTransport, RenderingControl and ZoneGroupTopology actions to renderer devices
 * through a Cling control point, and stores the replies on the devices' state objects. Each action
 * is an anonymous Cling callback passed to controlPoint.execute. Some methods block on the
 * returned future for up to ten seconds, and others return the future, or nothing, and leave the
 * outcome to the callback. The update methods write replies into the device's previous state,
 * which the restore methods (seek to track, set URI with metadata) later read, so an update must
 * finish before a restore. A background thread, started once by subscribe, opens a GENA
 * subscription on the subscribed device's AVTransport service and logs its events, while methods
 * without a device argument act on the renderer selected in a static controller shared by all
 * instances.
 */
package org.evvizo.controller.cling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.evvizo.controller.upnp.IUpnpServiceController;
import org.evvizo.controller.upnp.SetNextAVTransportURI;
import org.evvizo.model.cling.RendererState;
import org.evvizo.model.cling.didl.ClingDIDLItem;
import org.evvizo.model.upnp.IRendererCommand;
import org.evvizo.model.upnp.IRendererState;
import org.evvizo.model.upnp.IUpnpDevice;
import org.evvizo.model.upnp.didl.IDIDLItem;
import org.evvizo.zonegrouptopology.GetZoneGroupState;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.GetMediaInfo;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.PlaylistItem;
import org.fourthline.cling.support.model.item.TextItem;
import org.fourthline.cling.support.model.item.VideoItem;
import org.fourthline.cling.support.renderingcontrol.callback.GetMute;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetMute;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

import bralelix.renvivex.services.BroadcastMsgIntentService;

import timber.log.Timber;

public class RendererCommand implements Runnable, IRendererCommand {
    private static final String TAG = "RendererCommand";
    /**
     * Static, so each constructor call replaces it for every instance; the no-argument service
     * lookups, and through them commandPause and setMute, act on the renderer selected in
     * whichever controller was passed last.
     */
    private static IUpnpServiceController _upnpservicecontroller;

    private final ControlPoint controlPoint;
    private final RendererState rendererState;
    /**
     * Set by subscribe and read once by run, so subscribe must assign it before the thread starts.
     */
    private IUpnpDevice rendererDevice;
    /**
     * Created once in the constructor; a Java thread can be started only once, which is why
     * subscribe guards the start with the started flag.
     */
    public Thread thread;
    /**
     * Upper bound for the methods that block on an action's future; past it, get throws
     * TimeoutException, and a timed get does not cancel the request itself.
     */
    private static final long TIMEOUT_SECONDS = 10;

    /**
     * Written by the constructor (true), pause, resume, subscribe and a successful Play.
     */
    boolean pause = false;
    boolean started = false;

    public RendererCommand(ControlPoint controlPoint, RendererState rendererState, IUpnpServiceController controller) {
        this.rendererState = rendererState;
        this.controlPoint = controlPoint;
        RendererCommand._upnpservicecontroller = controller;
        thread = new Thread(this);

        pause = true;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }


    /**
     * Sets the renderer's next-track URI without starting playback and waits up to
     * TIMEOUT_SECONDS. A device without AVTransport is logged with its room name and reported as
     * an ExecutionException with no cause, while a failure reported by the device is only logged.
     */
    public void setNextUriNoPlay(final IUpnpDevice _upnpdevice, String uri) throws InterruptedException, ExecutionException, TimeoutException {
        final Service transportService = getAVTransportService(_upnpdevice);
        if (transportService == null) {
            Exception e = new Exception("Speaker " + _upnpdevice.getModelURL() + " does not have AVTransport Service: " + _upnpdevice.getRoomName());
            Timber.e(e, "setNextUriNoPlay: ");
            throw new ExecutionException("Speaker " + _upnpdevice.getModelURL() + " does not have AVTransport Service", null);
        }
        // execute returns a future, and the trailing get makes this call synchronous, bounded by
        // TIMEOUT_SECONDS.
        controlPoint.execute(new SetNextAVTransportURI(getAVTransportService(_upnpdevice), uri) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to set URI ! %s", defaultMsg);
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public RendererState getRendererState() {
        return rendererState;
    }

    /**
     * Runs when the object is finalized, which interrupts the background thread through pause.
     */
    public void finalize() {
        pause();
    }

    /**
     * Sets the flag and interrupts the subscription thread; resume only clears the flag and starts
     * or interrupts nothing.
     */
    public void pause() {
        Timber.v("Interrupt");
        pause = true;
        thread.interrupt();
    }

    public void resume() {
        Timber.v("Resume");
        pause = false;
    }

    /**
     * Records the device whose AVTransport events run subscribes to, then starts the thread on the
     * first call only. Later calls replace rendererDevice, but run has already read it, so the
     * existing subscription keeps its original device.
     */
    public void subscribe(IUpnpDevice rendererDevice) {
        Timber.v("Resume");
        this.rendererDevice = rendererDevice;
        pause = false;
        // Both checks are needed: after run returns the thread is no longer alive, and starting it
        // again would throw IllegalThreadStateException, so started blocks a second start.
        if (!thread.isAlive() && !started) {
            thread.start();
            started = true;
        }
    }

    /**
     * Resolves RenderingControl on the currently selected renderer; returns null when no renderer
     * is selected or when the device lacks the service.
     */
    public static Service getRenderingControlService() {
        IUpnpDevice sel = _upnpservicecontroller.getSelectedRenderer();
        if (sel == null)
            return null;
        return _upnpservicecontroller.getSelectedRenderer().getDevice().
                findService(
                        new UDAServiceType("RenderingControl"));
    }

    /**
     * Dereferences _upnpdevice directly, so the device must be non-null; null comes back only when
     * the service is absent.
     */
    public static Service getRenderingControlService(IUpnpDevice _upnpdevice) {
        return _upnpdevice.getDevice().
                findService(
                        new UDAServiceType("RenderingControl"));
    }

    /**
     * Used by getZoneGroupTopology; null when the device does not offer this service.
     */
    public static Service getZoneGroupTopologyService(IUpnpDevice _upnpdevice) {
        return _upnpdevice.getDevice().
                findService(
                        new UDAServiceType("ZoneGroupTopology"));
    }

    /**
     * Same selected-renderer lookup as the RenderingControl version, for AVTransport; commandPause
     * relies on it.
     */
    public static Service getAVTransportService() {
        IUpnpDevice sel = _upnpservicecontroller.getSelectedRenderer();
        if (sel == null)
            return null;
        return _upnpservicecontroller.getSelectedRenderer().getDevice().
                findService(
                        new UDAServiceType("AVTransport"));
    }

    public static Service getAVTransportService(IUpnpDevice _upnpdevice) {
        return _upnpdevice.getDevice().
                findService(
                        new UDAServiceType("AVTransport"));
    }

    /**
     * Sends Play and blocks up to TIMEOUT_SECONDS, clearing the pause flag on success. It is also
     * called from the success callbacks of setURI and commandSeek, so those callbacks block on
     * this nested request.
     */
    public void commandPlay(IUpnpDevice _upnpdevice) throws InterruptedException, ExecutionException, TimeoutException {
        controlPoint.execute(new Play(getAVTransportService(_upnpdevice)) {
            @Override
            public void success(ActionInvocation invocation) {
                pause = false;
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to play ! %s", defaultMsg);
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Returns silently when the device has no AVTransport; otherwise sends Stop and waits up to
     * TIMEOUT_SECONDS, and a failure reported by the device is only logged.
     */
    public void commandStop(final IUpnpDevice _upnpdevice) throws InterruptedException, ExecutionException, TimeoutException {
        if (getAVTransportService(_upnpdevice) == null)
            return;
        controlPoint.execute(new Stop(getAVTransportService(_upnpdevice)) {
            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to stop ! " + defaultMsg);
            }

            @Override
            public void success(ActionInvocation invocation) {
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Pauses the selected renderer rather than a given device, and does not wait for the reply, so
     * it returns before the device has acted.
     */
    public void commandPause() {
        if (getAVTransportService() == null)
            return;
        controlPoint.execute(new Pause(getAVTransportService()) {
            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to pause ! %s", defaultMsg);
            }

            @Override
            public void success(ActionInvocation invocation) {
            }
        });
    }

    /**
     * Pauses only when the cached rendererState is PLAY; in every other state the call does
     * nothing.
     */
    public void commandToggle() {
        if (rendererState.getState() == IRendererState.State.PLAY)
            commandPause();
    }

    /**
     * Restores a saved position in two steps: it seeks to the track number in the device's
     * previous position info, then, from that Seek's success callback, seeks within the track to
     * the saved elapsed time. Previous position info must already be stored by updatePositionInfo.
     * Only the first seek is awaited; the time seek and any follow-up Play run asynchronously.
     */
    public void commandSeekTrack(final IUpnpDevice _upnpdevice) throws InterruptedException, ExecutionException, TimeoutException {
        final PositionInfo p_info = _upnpdevice.getPreviousState().getPositionInfo();
        controlPoint.execute(new Seek(getAVTransportService(_upnpdevice), SeekMode.TRACK_NR, String.valueOf(p_info.getTrack())) {
            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to seekTrack ! %s", defaultMsg);
            }

            @Override
            public void success(ActionInvocation invocation) {
                // The elapsed seconds go in as the seconds field and are carried by formatTime, so
                // 3725 seconds becomes "01:02:05".
                commandSeek(_upnpdevice, formatTime(0, 0, p_info.getTrackElapsedSeconds()));
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Carries seconds into minutes and minutes into hours, then pads each field to at least two
     * digits: (1, 2, 7) gives "01:02:07" and (0, 0, 75) gives "00:01:15".
     */
    private String formatTime(long h, long m, long s) {
        // Seconds are carried first because the minute total feeds the hour carry: (0, 59, 75)
        // gives m = 60 and s = 15, then h = 1 and m = 0, printed as "01:00:15".
        m += s / 60; s %= 60; h += m / 60; m %= 60;
        StringBuilder time = new StringBuilder();
        // Padding adds one zero only below 10, so an hour count of 100 or more prints with three
        // digits.
        return time.append((h >= 10 ? "" : "0") + h).append(":")
                .append((m >= 10 ? "" : "0") + m).append(":")
                .append((s >= 10 ? "" : "0") + s).toString();
    }

    /**
     * Seeks within the current track to target without waiting; on success it sends Play only when
     * the device's saved previous state was PLAY, so playback is resumed only if it was running
     * before.
     */
    public void commandSeek(final IUpnpDevice _upnpdevice, String target) {
        controlPoint.execute(new Seek(getAVTransportService(_upnpdevice), target) {
            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to seek ! %s", defaultMsg);
            }

            @Override
            public void success(ActionInvocation invocation) {
                // Compared against the saved previous state, not against the cached rendererState.
                if (_upnpdevice.getPreviousState().getState() == IRendererState.State.PLAY) {
                    try {
                        commandPlay(_upnpdevice);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns null without sending anything when the device lacks RenderingControl; otherwise it
     * returns the pending future without waiting. This object's rendererState takes the new volume
     * only after the device confirms, so a failure leaves the cached volume unchanged.
     */
    public Future setVolume(final IUpnpDevice _upnpdevice, final int volume) throws InterruptedException, ExecutionException, TimeoutException {
        Future future = null;
        if (getRenderingControlService(_upnpdevice) == null)
            return future;
        future = controlPoint.execute(new SetVolume(getRenderingControlService(_upnpdevice), volume) {
            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to set volume ! %s", defaultMsg);
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                rendererState.setVolume(volume);
            }
        });

        return future;
    }

    /**
     * Acts on the selected renderer, and rendererState's mute flag changes only when the device
     * confirms.
     */
    public void setMute(final boolean mute) {
        if (getRenderingControlService() == null)
            return;
        controlPoint.execute(new SetMute(getRenderingControlService(), mute) {
            @Override
            public void success(ActionInvocation invocation) {
                Timber.v("Success setting mute status ! ");
                rendererState.setMute(mute);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to set mute status ! %s", defaultMsg);
            }
        });
    }

    /**
     * Inverts the cached mute flag rather than a freshly read one, so the result matches the
     * device only as far as rendererState already does.
     */
    public void toggleMute() {
        setMute(!rendererState.isMute());
    }

    /**
     * Loads uri on the device and then sends Play from the success callback, so one call covers
     * loading and playing. It waits up to TIMEOUT_SECONDS for the load; interruption, execution
     * failure and timeout are printed and swallowed, so callers never receive an exception.
     */
    public void setURI(final IUpnpDevice _upnpdevice, String uri) {
        try {
            controlPoint.execute(new SetAVTransportURI(getAVTransportService(_upnpdevice), uri) {
                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);
                    try {
                        commandPlay(_upnpdevice);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation,
                                    String defaultMsg) {
                    Timber.w("Fail to set URI ! %s", defaultMsg);
                }
            }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the URI and DIDL metadata saved in the device's previous media info, without Play,
     * so the renderer gets back the item it had. updateMediaInfo must have stored that media info
     * first. onSuccessListener runs only when the device accepts the URI, and the wait is bounded
     * by TIMEOUT_SECONDS.
     */
    public void setURIWithMetaNoPlay(final IUpnpDevice _upnpdevice, final BroadcastMsgIntentService.OnSuccessListener onSuccessListener) throws InterruptedException, ExecutionException, TimeoutException {

        MediaInfo mediaInfo = _upnpdevice.getPreviousState().getMediaInfo();

        controlPoint.execute(new SetAVTransportURI(getAVTransportService(_upnpdevice), mediaInfo.getCurrentURI(),mediaInfo.getCurrentURIMetaData()) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                onSuccessListener.onSuccess();
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to set URI ! %s", defaultMsg);
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

    }


    /**
     * Like setNextUriNoPlay but for the current URI: a missing AVTransport becomes an
     * ExecutionException, and a failure reported by the device also logs the UPnP error code and
     * response details when they are present.
     */
    public void setURINoPlay(final IUpnpDevice _upnpdevice, String uri) throws InterruptedException, ExecutionException, TimeoutException {
        final Service transportService = getAVTransportService(_upnpdevice);
        if (transportService == null) {
            Exception e = new Exception("Speaker " + _upnpdevice.getModelURL() + " does not have AVTransport Service: " + _upnpdevice.getRoomName());
            Timber.e(e, "setURINoPlay: ");
            throw new ExecutionException("Speaker " + _upnpdevice.getModelURL() + " does not have AVTransport Service", null);
        }
        controlPoint.execute(new SetAVTransportURI(getAVTransportService(_upnpdevice), uri) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                // Each argument is checked before it is dereferenced, so a failure that carries
                // only one of them is still logged.
                if (invocation != null) {
                    Timber.e("failure: " + invocation.getFailure().getErrorCode());
                }
                if (operation != null) {
                    Timber.e("failure: %s", operation.getResponseDetails());
                }
                Timber.w("Fail to set URI ! %s", defaultMsg);
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public void setURIAndSeekToPrevious(String uri, final PositionInfo p_info, final IUpnpDevice _upnpdevice) {
        controlPoint.execute(new SetAVTransportURI(getAVTransportService(_upnpdevice), uri) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to set URI ! %s", defaultMsg);
            }
        });
    }

    /**
     * Stops the device, then loads the item's URI through setURI, which also sends Play. The Stop
     * callback calls setURI on both success and failure, so the item is loaded even when the stop
     * fails. Objects that are not DIDL Items return early, and item must be a ClingDIDLItem or the
     * cast throws ClassCastException.
     */
    public void launchItem(final IUpnpDevice _upnpdevice, final IDIDLItem item) {
        DIDLObject obj = ((ClingDIDLItem) item).getObject();
        if (!(obj instanceof Item)) {
            return;
        }

        final Item it = (Item) obj;
        if (it instanceof AudioItem || it instanceof VideoItem) {
        } else if (it instanceof ImageItem) {
            // Do nothing, its an image
        } else if (it instanceof PlaylistItem) {
            // Do nothing, its a playlist
        } else if (it instanceof TextItem) {
            // Do nothing, its text
        }
        controlPoint.execute(new Stop(getAVTransportService(_upnpdevice)) {
            @Override
            public void success(ActionInvocation invocation) {
                callback();
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation, String defaultMsg) {
                Timber.w("Fail to stop ! %s", defaultMsg);
                callback();
            }

            public void callback() {
                setURI(_upnpdevice, item.getURI());
            }
        });
    }

    /**
     * Requests media info without waiting and stores the reply in the device's previous state,
     * where setURIWithMetaNoPlay reads it. Returns null when AVTransport is missing, so callers
     * must check for null before calling get.
     */
    public Future updateMediaInfo(final IUpnpDevice _upnpdevice) {
        Future future = null;
        if (getAVTransportService(_upnpdevice) == null)
            return future;
        future = controlPoint.execute(new GetMediaInfo(getAVTransportService(_upnpdevice)) {
            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to get media info ! %s", defaultMsg);
            }

            @Override
            public void received(ActionInvocation invocation, MediaInfo m_info) {
                _upnpdevice.getPreviousState().setMediaInfo(m_info);
            }
        });

        return future;
    }

    /**
     * Same pattern for position info; commandSeekTrack reads the track number and elapsed seconds
     * stored here.
     */
    public Future updatePositionInfo(final IUpnpDevice _upnpdevice) {
        Future future = null;
        if (getAVTransportService(_upnpdevice) == null) {
            return future;
        }
        future = controlPoint.execute(new GetPositionInfo(getAVTransportService(_upnpdevice)) {
            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to get position info ! %s", defaultMsg);
            }

            @Override
            public void received(ActionInvocation invocation, PositionInfo p_info) {
                _upnpdevice.getPreviousState().setPositionInfo(p_info);
            }
        });

        return future;
    }

    /**
     * Reads the device's transport info.
     */
    public Future updateTransportInfo(final IUpnpDevice _upnpDevice) {
        // Returns null when AVTransport is missing. The reply goes to the device's previous state,
        // whereas updateIntermediateStatus fills the intermediate state.
        Future future = null;
        if (getAVTransportService(_upnpDevice) == null) {
            return future;
        }
        future = controlPoint.execute(new GetTransportInfo(getAVTransportService(_upnpDevice)) {

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.e("Fail to get transport info ! %s", defaultMsg);
            }

            @Override
            public void received(ActionInvocation invocation, TransportInfo _tInfo) {
            _upnpDevice.getPreviousState().setTransportInfo(_tInfo);
            }
        });

        return future;
    }

    /**
     * Writes the volume into the device's previous state, not into rendererState, which only
     * setVolume updates.
     */
    public Future updateVolume(final IUpnpDevice _upnpdevice) {
        Future future = null;
        if (getRenderingControlService(_upnpdevice) == null)
            return future;
        future = controlPoint.execute(new GetVolume(getRenderingControlService(_upnpdevice)) {
            @Override
            public void received(ActionInvocation invocation, int volume) {
                _upnpdevice.getPreviousState().setVolume(volume);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to get volume ! %s", defaultMsg);
            }
        });

        return future;
    }

    /**
     * Stores the raw zone group state string on the device itself; returns null when the device
     * has no ZoneGroupTopology service.
     */
    public Future getZoneGroupTopology(final IUpnpDevice _upnpdevice) {
        Future future = null;
        if (getZoneGroupTopologyService(_upnpdevice) == null)
            return future;
        future = controlPoint.execute(new GetZoneGroupState(getZoneGroupTopologyService(_upnpdevice)) {
            @Override
            public void received(ActionInvocation invocation, String zoneGroupState) {
                _upnpdevice.setTopologyState(zoneGroupState);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to get zone group state topology ! " + defaultMsg);
            }
        });

        return future;
    }

    /**
     * Mute counterpart of updateVolume, written to the device's previous state; returns null when
     * RenderingControl is missing.
     */
    public Future updateMute(final IUpnpDevice _upnpdevice) {
        Future future = null;
        if (getRenderingControlService(_upnpdevice) == null)
            return future;
        future = controlPoint.execute(new GetMute(getRenderingControlService(_upnpdevice)) {
            @Override
            public void received(ActionInvocation actionInvocation,
                                 boolean currentMute) {
                _upnpdevice.getPreviousState().setMute(currentMute);
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.w("Fail to get mute status ! %s", defaultMsg);
            }
        });

        return future;
    }

    /**
     * Issues the four requests together and only then waits on each, so their round trips overlap.
     * A request the device lacks the service for is skipped. Mute is not refreshed here.
     */
    public void updateFull(final IUpnpDevice _upnpdevice) throws InterruptedException, ExecutionException, TimeoutException {
        // Every update call sends its request before the loop starts, and get is called here
        // without a timeout, unlike the TIMEOUT_SECONDS bound used elsewhere.
        final List<Future> listFuture = new ArrayList<Future>();
        listFuture.add(updateTransportInfo(_upnpdevice));
        listFuture.add(updateMediaInfo(_upnpdevice));
        listFuture.add(updatePositionInfo(_upnpdevice));
        listFuture.add(updateVolume(_upnpdevice));
        for (Future future : listFuture) {
            // Null marks a request that was skipped because the service is missing.
            if (future != null)
                future.get();
        }
    }

    /**
     * Runs once on the thread started by subscribe, and rendererDevice must already be set. It
     * only hands the subscription to the control point and returns; the callbacks below report its
     * progress afterwards.
     */
    public void run() {
        Timber.d("Running rendererCommand thread ");
        // get the transport service of the subscribed renderer device
        Service transportService = getAVTransportService(rendererDevice);

        // 600 is the requested subscription duration in seconds.
        SubscriptionCallback callback = new SubscriptionCallback(transportService, 600) {

            @Override
            public void established(GENASubscription sub) {
                Timber.e("Established: %s", sub.getSubscriptionId());
            }

            @Override
            public void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
                Timber.e(createDefaultFailureMessage(responseStatus, exception));
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                // Events are only logged; nothing here updates rendererState or any device state.
                Timber.e("Event: %s", sub.getCurrentSequence().getValue());

                // Unchecked cast of the event's state variables, keyed by variable name.
                Map<String,StateVariableValue> values =
                        (Map<String,StateVariableValue>) sub.getCurrentValues();

                // Null when the event carries no Status variable, hence the check below.
                StateVariableValue status = values.get("Status");

                 if (status != null) {
                     Timber.e("Status is: %s", status.toString());
                 }
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                Timber.e("Missed events: %s", numberOfMissedEvents);
            }

            // An ended subscription is neither renewed nor logged.
            @Override
            public void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
            }
        };

        controlPoint.execute(callback);
    }

    /**
     * Reads transport info into the device's intermediate state, leaving the previous state
     * untouched, and waits up to TIMEOUT_SECONDS; returns silently when AVTransport is missing.
     */
    public void updateIntermediateStatus(final IUpnpDevice _upnpDevice) throws InterruptedException, ExecutionException, TimeoutException {
        if (getAVTransportService(_upnpDevice) == null)
            return;
        controlPoint.execute(new GetTransportInfo(getAVTransportService(_upnpDevice)) {

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                Timber.e("Fail to get transport info ! %s", defaultMsg);
            }

            @Override
            public void received(ActionInvocation invocation, TransportInfo _tInfo) {
                _upnpDevice.getIntermediateState().setTransportInfo(_tInfo);
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
