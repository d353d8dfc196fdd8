/*
 * Ties a master volume seek bar for one notification to a popup list of per-speaker volumes and
 * keeps the notification's stored volume in step with it. The constructor registers a local
 * broadcast receiver, builds a throttled stream of master values and hands that stream to the list
 * adaptor. Dragging the bar opens the popup and pushes values into the stream. Each touch or
 * incoming update restarts a five-second timer whose task closes the popup on the main thread.
 * close() must be called to unregister the receiver, complete the stream and release the adaptor.
 */
package bralelix.renvivex.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.evvizo.controller.upnp.IUpnpServiceController;
import org.evvizo.model.upnp.IUpnpDevice;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyPopupWindow;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Speaker;
import bralelix.renvivex.model.Volume;

import timber.log.Timber;

public class OnMasterVolumeChangeListener implements DiscreteSeekBar.OnProgressChangeListener {
    /**
     * Milliseconds of inactivity before the speaker popup closes itself.
     */
    public static final int DELAY = 5000;
    /**
     * Pixel gap between rows in the speaker list.
     */
    public static final int DIVIDER_HEIGHT = 5;
    private MyPopupWindow speakerPopupWindow;
    private Context _context;
    private View anchor;
    private Boolean clippingEnabled;
    private IUpnpServiceController mUpnpServiceController;
    private Notification _notification;
    private final DiscreteSeekBar mVolumeBar;
    /**
     * Raw master values go in here. Only the throttled view below leaves this class, through the
     * adaptor.
     */
    private final PublishProcessor<Integer> mSourceMasterVolume;
    private final Flowable<Integer> mSourceMasterVolumeFlowable;
    private BroadcastReceiver childVolumeUpdated;
    private TimerTask dismissVolumes;
    private Timer dismissVolumesTimer;
    private SpeakerVolumeCursorAdaptor mAdaptor;

    /**
     * Builds the adaptor during construction, which reads the device list and may insert speaker
     * and volume rows, so the UPnP controller must already be discovering renderers.
     */
    public OnMasterVolumeChangeListener(final Notification notification, Context context, final DiscreteSeekBar volumeBar, final IUpnpServiceController upnpServiceController) {

        _notification = notification;
        _context = context;
        mVolumeBar = volumeBar;
        mUpnpServiceController = upnpServiceController;

        // Handler put the popup window closing runnable in the main thread,
        // so it can access views.

        dismissVolumes = new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        speakerPopupWindow.dismiss();
                    }
                };
                mainHandler.post(runnable);
            }
        };
        dismissVolumesTimer = new Timer();

        // Listens for per-speaker volume changes reported over the local broadcast. Each one keeps
        // the popup open, moves the master bar and updates the in-memory notification. It writes
        // to the database only when the sender marks the change as final.
        childVolumeUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restartTimer();
                // If the extra is absent, the notification's current volume is used, so the bar
                // stays where it is.
                int volume = intent.getIntExtra("NewVolume", (int) notification.getVolume());
                boolean shouldPersistVolumeDb = intent.getBooleanExtra("ShouldPersistBecauseStoppedTracking", false);
                volumeBar.setProgress(volume);
                _notification.setVolume((long) volume);
                if (shouldPersistVolumeDb)
                    Database.getInstance(_context).updateNotification(_notification);
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(childVolumeUpdated, new IntentFilter("renvivex.bralelix.volumeUpdate"));

        mSourceMasterVolume = PublishProcessor.create();
        // throttleLast emits only the newest value from each 34 ms window. A fast drag therefore
        // reaches the adaptor as a few samples rather than every step.
        mSourceMasterVolumeFlowable = mSourceMasterVolume.throttleLast(34L, TimeUnit.MILLISECONDS);

        mAdaptor = createAdaptor(mVolumeBar, mSourceMasterVolumeFlowable);
    }

    /**
     * Makes sure every filtered renderer has a speaker row and a volume row for this notification,
     * then wraps the notification's volume rows in the adaptor.
     */
    private SpeakerVolumeCursorAdaptor createAdaptor(DiscreteSeekBar volumeBar, Flowable<Integer> masterVolumeFlowable) {
        Collection<IUpnpDevice> deviceList = this.mUpnpServiceController.getServiceListener().getFilteredDeviceList(this.mUpnpServiceController.getRendererDiscovery().getCallableFilter());
        ArrayList<Speaker> speakerList = new ArrayList<>();

        for (IUpnpDevice upnpDevice : deviceList) {

            Speaker speaker = Speaker.fetchSpeakerById(upnpDevice.getUID(), Database.getInstance(_context));
            if (speaker != null) {
                speakerList.add(speaker);
            } else {
                // An unknown device is inserted first and then read back, so the list holds the
                // stored row with its database id.
                Speaker.makeSpeakerFromDeviceAndInsertInDb(upnpDevice);
                speakerList.add(Speaker.fetchSpeakerById(upnpDevice.getUID(), Database.getInstance(_context)));
            }
        }

        for (Speaker speaker : speakerList) {
            Volume volume = Volume.fetchVolumeByNotificationAndSpeaker(_notification.getId(), speaker.getId(), Database.getInstance(_context));
            if (volume == null) {
                // A missing volume row is seeded with the notification's current master volume.
                volume = new Volume();
                volume.setVolume(_notification.getVolume());
                volume.setSpeakerId(speaker.getId());
                volume.setNotificationId(_notification.getId());
                Volume.insertVolume(volume, false, Database.getInstance(_context));
            }
        }
        Cursor cursor = Volume.fetchVolumesByNotificationIdAndNetwork(_notification.getId(), Database.getInstance(_context));

        return new SpeakerVolumeCursorAdaptor(_context, cursor, volumeBar, masterVolumeFlowable, _notification);
    }

    /**
     * Replaces both the Timer and the task rather than rescheduling. A cancelled Timer and an
     * already-scheduled TimerTask each throw IllegalStateException if scheduled again.
     */
    private void restartTimer() {
        if (dismissVolumesTimer != null) {
            dismissVolumesTimer.cancel();
        }

        this.dismissVolumesTimer = new Timer();

        if (dismissVolumes != null) {
            dismissVolumes.cancel();
        }

        dismissVolumes = new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The popup may already have been dismissed and nulled by its dismiss
                        // listener before this runs.
                        if (speakerPopupWindow != null) {
                            speakerPopupWindow.dismiss();
                        }
                    }
                };
                mainHandler.post(runnable);
            }
        };
        dismissVolumesTimer.schedule(dismissVolumes, DELAY);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        Timber.d("Should be showing popup window");
        View convertView = LayoutInflater.from(seekBar.getContext()).inflate(R.layout.speaker_volume_popup, null);
        // Refreshes the cursor on every touch so rows changed since the last drag show up.
        mAdaptor.changeCursor(Volume.fetchVolumesByNotificationIdAndNetwork(_notification.getId(), Database.getInstance(_context)));

        // The popup is built only once until it is dismissed. Its dismiss listener nulls the field
        // so the next touch builds a new one. The anchor must be set by then, because its width
        // sizes the popup.
        if (speakerPopupWindow == null) {
            speakerPopupWindow = new MyPopupWindow(convertView);

            speakerPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(seekBar.getContext(), R.drawable.background_white));

            ListView list = convertView.findViewById(R.id.speaker_volume_list);

            list.setDividerHeight(DIVIDER_HEIGHT);

            list.setAdapter(mAdaptor);

            View singleListElement = LayoutInflater.from(seekBar.getContext()).inflate(R.layout.speaker_volume_list_item, null);

            speakerPopupWindow.setWidth(anchor.getWidth());
            // Height fits all rows when they fit and is capped otherwise. For example, 4 rows with
            // a minimum height of 120 give 480, which is used if the available height is 900. With
            // 10 rows, 1200 exceeds 900, so 900 is used and the list scrolls.
            if (mAdaptor.getCount() * singleListElement.getMinimumHeight() < speakerPopupWindow.getMaxAvailableHeight(anchor)) {
                speakerPopupWindow.setHeight(singleListElement.getMinimumHeight() * mAdaptor.getCount());
            } else {
                speakerPopupWindow.setHeight(speakerPopupWindow.getMaxAvailableHeight(anchor));
            }

            speakerPopupWindow.setOutsideTouchable(true);
            speakerPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the touch reach the popup normally. The interceptor
                    // only extends the auto-close delay.
                    restartTimer();
                    return false;
                }
            });

            speakerPopupWindow.setOnDismissListener(
                    new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            Timber.d("onDismiss: dismissed");
                            speakerPopupWindow.setOutsideTouchable(false);
                            // Releases the adaptor's cursor when the popup goes away.
                            mAdaptor.close();
                            speakerPopupWindow = null;
                        }
                    }
            );
        }

        // Falls back to the seek bar itself when no anchor was set.
        if (speakerPopupWindow != null && !speakerPopupWindow.isShowing()) {

            if (anchor != null) {
                speakerPopupWindow.showOnAnchor(anchor, 1, 3, 0, 0, true);
            } else {
                speakerPopupWindow.showOnAnchor(seekBar, 1, 3, 0, 0, true);
            }

            restartTimer();
        }
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Pushes a fixed value into the stream when the drag ends. The setting is then saved from
        // the bar's final progress.
        mSourceMasterVolume.onNext(1000);
        _notification.setVolume((long) seekBar.getProgress());
        Database.getInstance(_context).updateNotification(_notification);
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // Only user-driven changes restart the timer and feed the stream.
        if (fromUser) {
            restartTimer();
            mSourceMasterVolume.onNext(value);
        }
    }

    /**
     * Averages stored per-speaker volumes over all speakers on the network. A speaker without a
     * row counts as zero. For example, with 3 speakers at 40, 60 and no row, the sum is 100 and
     * 100/3 truncates to 33. With no speakers, the notification's own volume is returned.
     */
    private long getAverage(Notification notification) {
        long sum = 0;
        long average = notification.getVolume();
        Speaker speaker;

        Cursor speakerCursor = Speaker.fetchAllSpeakersByNetwork(Database.getInstance(_context));

        speakerCursor.moveToFirst();

        if (speakerCursor.getCount() == 0) {
            return average;
        }

        while (!speakerCursor.isAfterLast()) {
            speaker = Speaker.cursorToSpeaker(speakerCursor);
            Volume volume = Volume.fetchVolumeByNotificationAndSpeaker(notification.getId(), speaker.getId(), Database.getInstance(_context));
            if (volume != null) {
                sum += volume.getVolume();
            }
            speakerCursor.moveToNext();
        }

        average = (long) ((float) sum / speakerCursor.getCount());

        return average;
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setClippingEnabled(boolean enabled) {
        clippingEnabled = enabled;
    }

    public void close() {
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(childVolumeUpdated);
        // Completing the processor ends the throttled stream for the adaptor's subscribers.
        mSourceMasterVolume.onComplete();

        if (speakerPopupWindow != null && speakerPopupWindow.isShowing()) {
            speakerPopupWindow.dismiss();
        }

        mAdaptor.close();
    }

    private static final String TAG = "OnMasterVolumeChangeListener";
}
