/*
 * Holds the last-known transport, media, position, volume and mute values of one renderer. Each
 * setter stores its value and then calls changed, so Observable observers are notified after the
 * new value is visible. Fields are volatile and written without locks, so a reader sees each
 * field's latest write but not a consistent snapshot across fields.
 */
package org.evvizo.model.cling;

import org.evvizo.model.upnp.ARendererState;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;

/**
 * A renderer's state as last read: STOP with empty media and position and volume -1 until then.
 */
public class RendererState extends ARendererState {

    /**
     * The initial values are what a reader sees before any update.
     */
    private volatile State state = State.STOP;
    private volatile MediaInfo mediaInfo = new MediaInfo();
    private volatile PositionInfo positionInfo = new PositionInfo();
    private volatile int volume = -1;
    private volatile boolean mute = false;

    public RendererState() {
    }

    @Override
    public State getState() {
        return state;
    }

    /**
     * PLAYING and TRANSITIONING (loading the next item) give PLAY, PAUSED_PLAYBACK gives PAUSE;
     * STOPPED, NO_MEDIA_PRESENT and the other states give STOP.
     */
    @Override
    public void setTransportInfo(TransportInfo transportInfo) {
        // Only the current transport state is used; status and speed are ignored.
        TransportState transportState = transportInfo.getCurrentTransportState();
        if (transportState == TransportState.PLAYING || transportState == TransportState.TRANSITIONING) {
            state = State.PLAY;
        } else if (transportState == TransportState.PAUSED_PLAYBACK) {
            state = State.PAUSE;
        } else {
            state = State.STOP;
        }
        // Notifies even when the mapped state is unchanged, e.g. PLAYING followed by TRANSITIONING
        // gives PLAY both times and notifies both times.
        changed();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
        // The object is stored as given, so later changes to it show through without a
        // notification.
        changed();
    }

    @Override
    public PositionInfo getPositionInfo() {
        return positionInfo;
    }

    @Override
    public void setPositionInfo(PositionInfo positionInfo) {
        this.positionInfo = positionInfo;
        changed();
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public void setVolume(int volume) {
        this.volume = volume;
        changed();
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
        changed();
    }
}
