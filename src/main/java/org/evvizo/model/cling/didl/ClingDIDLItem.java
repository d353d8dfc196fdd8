package org.evvizo.model.cling.didl;

import org.evvizo.model.upnp.didl.IDIDLItem;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/**
 * A cling DIDL object as an item the app can show and send to a renderer.
 */
public class ClingDIDLItem implements IDIDLItem {

    protected final DIDLObject item;

    public ClingDIDLItem(DIDLObject item) {
        this.item = item;
    }

    public DIDLObject getObject() {
        return item;
    }

    public String getDescription() {
        return item.getCreator() != null ? item.getCreator() : "";
    }

    public String getCount() {
        return "";
    }

    public int getIcon() {
        return android.R.drawable.ic_menu_help;
    }

    /** The first resource's URI, null without resources. */
    @Override
    public String getURI() {
        Res res = item.getFirstResource();
        return res != null ? res.getValue() : null;
    }
}
