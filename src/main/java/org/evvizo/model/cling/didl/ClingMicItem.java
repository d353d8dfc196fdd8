/*
 * Wraps a Cling audio item for intercom streaming and builds its playback URI in the constructor
 * from a media ID, a media type and a server address. A separate constructor and setURI take a
 * full URI directly. A stored audio length is kept alongside.
 */
package org.evvizo.model.cling.didl;

import co.renvivex.bralelix.R;

import org.fourthline.cling.support.model.item.AudioItem;

import bralelix.renvivex.MainService;

import timber.log.Timber;

public class ClingMicItem extends ClingDIDLItem {
    public static final String MP3_MEDIA_TYPE = ".mp3";
    public static final int CLOUD_AUDIO_ID = 2092015;
    private String mURI;
    private static final String TAG = "ClingMicItem";
    /**
     * Holds whatever setAudioLength stored, and 0.0 until it is called.
     */
    private double audioLength;

    public ClingMicItem(AudioItem item, long mediaID, String mediaType, String serverURI) {
        super(item);
        // The ID returned by MainService.getAudioId() maps to the fixed file name "Voice" rather
        // than the numeric ID. It is checked before CLOUD_AUDIO_ID, so it wins if both are equal.
        if (mediaID == MainService.getAudioId())
            mURI = "http://" + serverURI + "/" + "Voice" + mediaType;
        else if (mediaID == CLOUD_AUDIO_ID)
            mURI = serverURI;
        else
            mURI = "http://" + serverURI + "/" + mediaID + mediaType;

        Timber.d("URI = " + mURI);
    }

    public ClingMicItem(AudioItem item, String cloudAudioURI) {
        super(item);
        mURI = cloudAudioURI;
        Timber.d("URI = " + mURI);

    }

    /**
     * Overwrites whichever URI the constructor built.
     */
    public void setURI(String cloudURI) {
        mURI = cloudURI;
    }

    @Override
    public String getURI() {
        return mURI;
    }

    public double getLengthOfAudio() {
        return audioLength;
    }

    public void setAudioLength(double audioLength) {
        this.audioLength = audioLength;
    }

    @Override
    public String getDescription() {
        return "Streaming intercom audio";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_headphones;
    }
}
