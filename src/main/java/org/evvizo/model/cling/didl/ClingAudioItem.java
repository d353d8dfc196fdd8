/*
 * Adapts a Cling audio item for display, giving a description, a duration and a headphones icon.
 * For music tracks the description joins artist and album. For other audio items it uses the
 * item's own description.
 */
package org.evvizo.model.cling.didl;

import co.renvivex.bralelix.R;

import java.util.List;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.MusicTrack;

public class ClingAudioItem extends ClingDIDLItem {
    public ClingAudioItem(AudioItem item) {
        super(item);
    }

    @Override
    public String getDescription() {
        if( item instanceof MusicTrack) {
            MusicTrack musicTrackItem = ((MusicTrack)item);
            // Artist "A" and album "B" give "A - B". With no artist name this gives " - B". With
            // no album it gives just "A".
            return ((musicTrackItem.getFirstArtist() != null && musicTrackItem.getFirstArtist().getName() != null)
                    ? musicTrackItem.getFirstArtist().getName()
                    : "")
                    + (musicTrackItem.getAlbum() != null ? " - " + musicTrackItem.getAlbum() : "");
        }
        else
            return ((AudioItem)item).getDescription();
    }

    @Override
    public String getCount() {
        List<Res> resources = item.getResources();
        // Only the first resource's duration is shown, so "0:03:25.000" becomes "0:03:25" by
        // dropping everything after the first dot. No resources, or a null duration, give "".
        if(resources!= null && resources.size()> 0)
            return ""+ (resources.get(0).getDuration() != null ? resources.get(0).getDuration().split("\\.")[0] : "");
        else
            return "";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_headphones;
    }
}
