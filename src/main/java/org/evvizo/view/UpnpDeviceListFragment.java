/*
 * Keeps a list of Speaker rows in step with discovery callbacks. addedDevice makes sure the device
 * has a stored speaker, merges the stored one with the device, and replaces a matching row in
 * place or appends it. removedDevice drops the first row whose id is the device UID. The adapter
 * is static, so every instance shares it and each onCreate replaces it; onActivityCreated attaches
 * it to the list.
 */
package org.evvizo.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import co.renvivex.bralelix.R;

import org.evvizo.model.upnp.IDeviceDiscoveryObserver;
import org.evvizo.model.upnp.IUpnpDevice;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.model.Speaker;

import timber.log.Timber;

/**
 * Lists the discovered devices as Speaker rows, keeping each speaker's stored enabled flag; a new
 * device is stored first. Discovery calls arrive on the main thread.
 */
public abstract class UpnpDeviceListFragment extends ListFragment implements IDeviceDiscoveryObserver {

    protected static final String TAG = "UpnpDeviceListFragment";

    /**
     * Null until the first onCreate; callbacks that arrive before then are ignored.
     */
    protected static ArrayAdapter<Speaker> listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.upnp_device_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(listAdapter);
    }

    protected abstract void select(IUpnpDevice device);

    protected abstract void select(IUpnpDevice device, boolean force);

    protected abstract boolean isSelected(IUpnpDevice device);

    @Override
    public void addedDevice(IUpnpDevice device) {
        if (listAdapter == null) {
            return;
        }
        Database db = Database.getInstance(MyApplication.getContext());
        // Speaker ids are device UIDs.
        Speaker stored = Speaker.fetchSpeakerById(device.getUID(), db);
        if (stored == null) {
            // A first sighting inserts a row and reads it back, so the row shown carries the
            // stored values. If the read-back still finds nothing, the speaker is built from the
            // device alone.
            Speaker.makeSpeakerFromDeviceAndInsertInDb(device);
            stored = Speaker.fetchSpeakerById(device.getUID(), db);
        }
        Speaker speaker = stored != null ? Speaker.deviceToSpeaker(device, stored) : Speaker.deviceToSpeaker(device);
        // getPosition uses Speaker.equals, so a rediscovered device keeps its place in the list
        // instead of moving to the end.
        int position = listAdapter.getPosition(speaker);
        if (position >= 0) {
            listAdapter.remove(listAdapter.getItem(position));
            listAdapter.insert(speaker, position);
        } else {
            listAdapter.add(speaker);
        }
        Timber.d("addedDevice: %s", speaker.getRoomName());
    }

    @Override
    public void removedDevice(IUpnpDevice device) {
        if (listAdapter == null) {
            return;
        }
        for (int i = 0; i < listAdapter.getCount(); i++) {
            Speaker speaker = listAdapter.getItem(i);
            // Matches by id, not equals, and stops after the first match.
            if (speaker != null && device.getUID().equals(speaker.getId())) {
                listAdapter.remove(speaker);
                break;
            }
        }
    }
}
