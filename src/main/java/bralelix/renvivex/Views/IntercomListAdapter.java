/*
 * Shows one checkbox row per speaker and tracks whether each speaker takes part in the PA
 * notification, mirroring checkbox changes into the stored Volume for that speaker and
 * notification. The constructor reads each speaker's stored volume: a positive volume marks it
 * checked and active, a missing one is created at zero, and every volume is written back. Checkbox
 * changes, enableAll and disableAll update the status map and the active list, but only checkbox
 * changes write volumes. The status map is static, so all adapter instances share it, while the
 * active list belongs to each instance.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import co.renvivex.bralelix.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.evvizo.model.upnp.IUpnpDevice;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Volume;

/**
 * Custom listAdapter that can display simple checkboxes linked to each speaker
 * described as a string, contain logic for what to do when checkbox is selected
 * maintain state of which rooms are selected
 */

class IntercomListAdapter extends ArrayAdapter<IUpnpDevice> {
    private static final int HEADER_TYPE = 1;
    // Log tag
    private static final String TAG = "IntercomListAdapter";
    Context mContext;
    private  static HashMap<Integer,CheckBox> mAllCheckboxes=new HashMap<>();
    /**
     * Keyed by the device objects, so lookups rely on IUpnpDevice equality; speakers with no entry
     * leave their row's inflated checkbox state untouched.
     */
    private static HashMap<IUpnpDevice,Boolean> mAllStatuses =new HashMap<>();
    /**
     * Keeps speakers in activation order, without duplicates because of the contains checks before
     * each add.
     */
    private ArrayList<IUpnpDevice> mActiveSpeakers = new ArrayList<>();

    private IUpnpDevice[] mSpeakerList;

    public IntercomListAdapter(@NonNull Context context, int resource, @NonNull IUpnpDevice[] speakerList) {
        super(context, resource, speakerList);
        this.mSpeakerList = speakerList;
        this.mContext = context;

        Notification notification = Notification.getPaNotification(mContext);

        for (IUpnpDevice item : speakerList){
            Volume volume = Volume.fetchVolumeByNotificationAndSpeaker(notification.getId(),item.getUID(),Database.getInstance(mContext));
            // A stored volume of 35 marks the speaker checked and active; a stored 0 changes
            // nothing in memory but is still written back below.
            if (volume!=null && volume.getVolume()>0){
                mAllStatuses.put(item, true);
                if (!mActiveSpeakers.contains(item)){
                    mActiveSpeakers.add(item);
                }
                notifyDataSetChanged();
            }else if (volume == null){
                volume = new Volume();
                volume.setVolume(0);
                volume.setSpeakerId(item.getUID());
                volume.setNotificationId(notification.getId());
            }
            Volume.insertVolume(volume,true, Database.getInstance(mContext));
        }

    }

    public ArrayList<IUpnpDevice> getActiveSpeakers() {
        return mActiveSpeakers;
    }

    public IUpnpDevice[] getAllSpeakers(){
        return mSpeakerList;
    }

    /**
     * No notifyDataSetChanged call follows here or in disableAll, so visible checkboxes change
     * only when the caller refreshes the list.
     */
    public void enableAll(){
        for (IUpnpDevice item: mSpeakerList){
            mAllStatuses.put(item,true);
            if (!mActiveSpeakers.contains(item)){
                mActiveSpeakers.add(item);
            }
        }
    }

    public void disableAll(){
        for (IUpnpDevice item: mSpeakerList){
            mAllStatuses.put(item, false);
            mActiveSpeakers.remove(item);
        }
    }

    @Override
    public int getCount() {
        return mSpeakerList.length;
    }

    @Override
    public IUpnpDevice getItem(int position) {
        return mSpeakerList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return mSpeakerList.length == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing convertView, so each checkbox
        // starts with no earlier listener attached.
        convertView= View.inflate(mContext,R.layout.item_new_intercom_list,null);

        CheckBox checkBox = convertView.findViewById(R.id.text_room_name);

        // The checked state is restored before the listener is attached, so restoring it does not
        // fire the handler and rewrite volumes.
        if  (mAllStatuses.containsKey(getItem(position))) {
            checkBox.setChecked(mAllStatuses.get(getItem(position)));
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking copies the PA notification's own volume onto this speaker, so a
                // notification volume of 60 stores 60; unchecking stores 0, which the constructor
                // later reads as inactive.
                if (isChecked){
                    mAllStatuses.put(getItem(position), true);
                    if (!mActiveSpeakers.contains(getItem(position))){
                        mActiveSpeakers.add(getItem(position));
                    }
                    Volume volume = Volume.fetchVolumeByNotificationAndSpeaker(Notification.getPaNotification(mContext).getId(), getItem(position).getUID(), Database.getInstance(mContext));
                    volume.setVolume(Notification.getPaNotification(mContext).getVolume());
                    Volume.insertVolume(volume,true, Database.getInstance(mContext));
                    notifyDataSetChanged();
                }else{
                    mActiveSpeakers.remove(getItem(position));
                    mAllStatuses.put(getItem(position),false);
                    Volume volume = Volume.fetchVolumeByNotificationAndSpeaker(Notification.getPaNotification(mContext).getId(), getItem(position).getUID(), Database.getInstance(mContext));
                    volume.setVolume(0);
                    Volume.insertVolume(volume,true, Database.getInstance(mContext));
                    notifyDataSetChanged();

                }
            }
        });
        checkBox.setText(getItem(position).getRoomName());

        // The minimum height is in pixels, so rows are at least 120 px tall regardless of screen
        // density.
        convertView.setMinimumHeight(120);
        return convertView;
    }
}
