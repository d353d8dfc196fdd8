package org.evvizo.model.upnp;

import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;

/**
 * What is known of a renderer's transport and volume. The volume is -1 until one was read.
 */
public interface IRendererState {

    enum State {
        PLAY, STOP, PAUSE
    }

    State getState();

    void setTransportInfo(TransportInfo transportInfo);

    MediaInfo getMediaInfo();

    void setMediaInfo(MediaInfo mediaInfo);

    PositionInfo getPositionInfo();

    void setPositionInfo(PositionInfo positionInfo);

    int getVolume();

    void setVolume(int volume);

    boolean isMute();

    void setMute(boolean mute);
}
