/*
 * Shows discovered UPnP renderer devices as a list of Speaker rows, using the adapter shared
 * through UpnpDeviceListFragment. Once its view exists, it binds to MainService and registers for
 * that service's callbacks. setup, which must run after the view exists, sets the title and
 * subscribes to renderer discovery, whose Observer updates refresh the list on the UI thread. The
 * shared list is emptied when a new-Wi-Fi local broadcast arrives, when the service connects, and
 * when the service reports the disabled state. Tapping a row flips that speaker's enabled flag and
 * stores it in the database.
 */
package org.evvizo.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import java.util.Observable;
import java.util.Observer;

import org.evvizo.model.upnp.IUpnpDevice;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainService;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Speaker;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class RendererDeviceFragment extends UpnpDeviceListFragment implements Observer, MainService.IActivityCallbacks {
    protected static final String TAG = "RendererDeviceFragment";

    private MainService mService;
    private boolean mBound = false;
    private ServiceConnection mConnection;

    private BroadcastReceiver onHomeWifiChanged;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Timber.d("onActivityCreated");
        getListView().setDividerHeight(0);

        // The null check registers the receiver only once per instance. onDestroy unregisters it
        // and resets the field, so a later onActivityCreated registers it again.
        if (onHomeWifiChanged == null) {
            onHomeWifiChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setTitle();
                    UpnpDeviceListFragment.listAdapter.clear();
                    Timber.d("onReceive: Cleared list");
                }
            };
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                    onHomeWifiChanged,
                    new IntentFilter(Constants.NEW_WIFI_INTENT)
            );
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindToMainService();
    }

    private void bindToMainService() {
        // mBound becomes true only inside onServiceConnected, so this guard skips binding only
        // after a connection has been delivered. BIND_AUTO_CREATE starts MainService if it is not
        // running.
        if (!mBound) {
            mConnection = getServiceConnection();
            Intent serviceIntent = new Intent(getActivity(), MainService.class);
            getActivity().bindService(serviceIntent, mConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast to LocalBinder relies on MainService running in this process and
                // returning its local binder.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;

                // Entries from before the connection are dropped before the service starts
                // delivering callbacks to this fragment.
                UpnpDeviceListFragment.listAdapter.clear();
                mService = binder.getService();
                mService.setListener(RendererDeviceFragment.this);

                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Timber.d("Service disconnected");
                // Resetting mBound lets a later bindToMainService call bind again.
                mService = null;
                mBound = false;
            }
        };
    }

    /**
     * setTitle calls getView(), so this must be called once the fragment's view has been created.
     */
    public void setup(Context ctx) {
        // Initiate views
        setTitle();
        MainService.getUpnpServiceController(ctx)
                .addRendererDiscoveryObserver(this);
    }

    private void setTitle() {
        TextView tv = getView().findViewById(R.id.titleSpeakerList);
        // Appends a colon to the title string; for example a title of Speakers becomes
        // "Speakers:".
        tv.setText(String.format("%s:", getString(R.string.titleSpeaker)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (onHomeWifiChanged != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(onHomeWifiChanged);
            onHomeWifiChanged = null;
        }
        // Releases the binding made with mConnection in bindToMainService.
        getActivity().unbindService(mConnection);
        Timber.d("onDestroy");
    }

    @Override
    protected void select(IUpnpDevice device) {
        select(device, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Every adapter item is cast to Speaker, so the shared adapter must hold only Speaker
        // objects.
        Speaker speaker = (Speaker) listAdapter.getItem(position);

        if (speaker.isEnabled()) {
            speaker.setEnabled(false);
        } else {
            speaker.setEnabled(true);
        }

        // The flipped flag is saved first, then notifyDataSetChanged redraws the rows so the
        // change shows.
        Speaker.updateSpeaker(speaker, Database.getInstance(getActivity().getApplicationContext()));
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void addedDevice(IUpnpDevice d) {
        Timber.d("New device added: " + d.getRoomName());

        super.addedDevice(d);
    }

    @Override
    public void removedDevice(IUpnpDevice d) {
        Timber.d("removedDevice: %s", d.getFriendlyName());
        super.removedDevice(d);
    }

    @Override
    public void update(Observable o, Object arg) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            getListView().clearChoices();
            listAdapter.notifyDataSetChanged();
        });
    }

    public void showSpeakerHelper(View viewToCover) {

        // The prompt is shown only when the list has a first child view, that is, at least one
        // visible row. It highlights the whole list, clipped to viewToCover.
        View v = getListView().getChildAt(0);
        if (v != null) {
            MaterialTapTargetPrompt.Builder complexPrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                    .setBackgroundColour(ContextCompat.getColor(MyApplication.getContext(), R.color.tutorialBackground))
                    .setTarget(getListView())
                    .setFocalColour(getResources().getColor(R.color.accent))
                    .setFocalRadius(400.0f)
                    .setClipToView(viewToCover)
                    .setPrimaryText(R.string.tutorialSpeaker)
                    .setPrimaryTextTypeface(ResourcesCompat.getFont(getActivity().getApplicationContext(), R.font.josefinsans));

            complexPrompt.show();
        }
    }

    @Override
    protected boolean isSelected(IUpnpDevice device) {
        return false;
    }

    @Override
    public void onToneSync(boolean sync){

    }
    @Override
    public void onBalanceIsZero(){

    }

    @Override
    public void onNewState(EnableObservable.SONOFYSTATE state) {
        // Only the disabled state empties the list; every other state leaves it unchanged.
        if (state == EnableObservable.SONOFYSTATE.disabled) {
            listAdapter.clear();
        }
    }

    @Override
    public void onNeedSignOut() {

    }

    @Override
    protected void select(IUpnpDevice device, boolean force) {

    }
}
