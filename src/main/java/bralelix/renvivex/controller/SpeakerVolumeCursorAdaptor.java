/*
 * Lists the volume rows of one notification, each with a slider, a speaker name loaded in the
 * background and an ignore button. A shared master-volume Flowable is subscribed once per row id
 * in newView. Each master level is turned into a proportional level for that row, pushed to the
 * slider carrying the row's id as tag, and written to the database when 1000 arrives. User drags
 * broadcast the average level across rows and store the slider's position on release. The ignore
 * button toggles a row between 0 and 10 and swaps in a requeried cursor, and close() disposes the
 * subscriptions.
 */
package bralelix.renvivex.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Speaker;
import bralelix.renvivex.model.Volume;

import timber.log.Timber;

public class SpeakerVolumeCursorAdaptor extends CursorAdapter implements AutoCloseable {

    /**
     * Keyed by volume row id, so each row gets one master-volume subscription however often its
     * view is created; entries stay until close().
     */
    private Map<Long, Disposable> mMasterVolumeSubscriptions;
    private static final String TAG = "SpeakerVolumeCursorAdaptor";

    private Context _context;
    private final Flowable<Integer> _masterVolumeObservable;
    private Notification _notification;
    private DiscreteSeekBar _parentSeekbar;

    public SpeakerVolumeCursorAdaptor(Context context, Cursor c, DiscreteSeekBar parentSeekbar,
                                      Flowable<Integer> masterVolumeObservable, Notification notification) {
        // autoRequery is false, so the adapter never requeries by itself; the click handlers
        // replace the cursor through changeCursor instead.
        super(context, c, false);
        _parentSeekbar = parentSeekbar;
        _context = context;
        _notification = notification;
        mMasterVolumeSubscriptions = new HashMap<>();
        _masterVolumeObservable = masterVolumeObservable;
        _masterVolumeObservable.observeOn(Schedulers.io());
    }

    /**
     * Turns a master level into a fraction: upward moves are divided by the notification volume's
     * distance to 100, downward moves by the notification volume itself. With a notification
     * volume of 40, a level of 70 gives 30/60 = 0.5, 20 gives -20/40 = -0.5, and 40 gives 0.
     */
    final float getPercentChange(int newVolume) {
        int volumeChange = (int) (newVolume - _notification.getVolume());
        float max = volumeChange > 0 ? ((float)volumeChange)/(100 - (_notification.getVolume())) : 0;
        return volumeChange < 0 ? (float)volumeChange/(_notification.getVolume() - 0) : max;
    }

    /**
     * Applies that fraction to one row, so rows keep their relative spread: stored 20 with 0.5
     * becomes 20 + 80*0.5 = 60, and with -0.5 becomes 20 + 20*-0.5 = 10. A fraction of exactly 0
     * leaves the -99 marker, which the caller rejects with its non-negative check.
     */
    final float getNewVolume(float percentChange, Volume volume) {
        float newValue = -99;
        if (percentChange > 0) {
            newValue = (float) volume.getVolume() + ((100 - volume.getVolume()) * percentChange);
        }
        if (percentChange < 0) {
            newValue = (float) volume.getVolume() + ((volume.getVolume() * percentChange));
        }
        return newValue;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        final DiscreteSeekBar volumeSlider = view.findViewById(R.id.volumeSlider);
        volumeSlider.setTokenView(_parentSeekbar);
        final TextView speakerName = view.findViewById(R.id.speakerName);
        speakerName.setTypeface(ResourcesCompat.getFont(context.getApplicationContext(), R.font.josefinsans));

        final ImageView doNothingButton = view.findViewById(R.id.doNothingButton);
        final Volume volume = Volume.cursorToVolume(cursor);
        final Long volumeId = volume.getId();
        volumeSlider.setProgress((int) volume.getVolume());
        // The master stream moves the slider tagged with its row's id, so a recycled view follows
        // the row it now shows.
        volumeSlider.setTag(volumeId);

        // used to fetch the speaker name asynchronously and update the text view once
        // the asynchronous job is complete
        Single.create((SingleOnSubscribe<String>) e -> {
            Speaker speaker = Speaker.fetchSpeakerById(volume.getSpeakerId(), Database.getInstance(context));
            e.onSuccess(speaker.getRoomName());})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(name -> {
                    speakerName.setText(name);
                    speakerName.setVisibility(View.VISIBLE);
                });

        // The drag listener below puts this name in its broadcast; this lookup runs on the calling
        // thread, unlike the background job above that fills the text view.
        String roomName = Speaker.fetchSpeakerById(volume.getSpeakerId(), Database.getInstance(context)).getRoomName();


        // A stored 0 marks an ignored speaker, shown with the ignore icon and a hidden slider; the
        // click handlers below test that hidden state.
        if (volume.getVolume() == 0) {
            doNothingButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ignore_speaker_icon));
            volumeSlider.setVisibility(View.INVISIBLE);
        }
        else {
            doNothingButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
            volumeSlider.setVisibility(View.VISIBLE);
        }

        // Tapping the row acts only while its slider is hidden, reviving an ignored speaker at
        // level 10 and reloading the rows so every view is bound again from the new cursor.
        view.setOnClickListener(v -> {
            Volume localVolume = Volume.fetchVolumeById(volumeId, Database.getInstance(context));
            if (volumeSlider.getVisibility() != View.VISIBLE) {
                localVolume.setVolume(10);
                Volume.updateVolume(localVolume, Database.getInstance(context));
                this.changeCursor(Volume
                        .fetchVolumesByNotificationIdAndNetwork(_notification.getId(), Database.getInstance(_context)));
            }
        });

        // Chooses by slider visibility: a visible slider is ignored (set to 0), a hidden one
        // revived at 10, and then a freshly queried cursor is swapped in so all rows show the
        // stored values.
        doNothingButton.setOnClickListener(button -> {
            Timber.d("onClick: ");
            Volume localVolume = Volume.fetchVolumeById(volumeId, Database.getInstance(context));
            if (volumeSlider.getVisibility() == View.VISIBLE) {
                localVolume.setVolume(0);
                Volume.updateVolume(localVolume, Database.getInstance(context));
            } else {
                localVolume.setVolume(10);
                Volume.updateVolume(localVolume, Database.getInstance(context));
            }
            this.changeCursor(Volume
                    .fetchVolumesByNotificationIdAndNetwork(_notification.getId(), Database.getInstance(_context)));
        });

        volumeSlider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Progress set from code is not broadcast; only user drags are.
                if (fromUser) {
                    // The broadcast level is the mean over all rows, with this row's live value in
                    // place of its stored one.
                    int avg = getAverage(value, volumeId);
                    Intent intent = new Intent("renvivex.bralelix.volumeUpdate");
                    intent.putExtra("RoomName", roomName);
                    intent.putExtra("NewVolume", avg);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                // nothing to do here
            }

            // The stored volume changes only on release, not while dragging.
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                Volume localVolume = Volume.fetchVolumeById(volumeId, Database.getInstance(context));
                localVolume.setVolume(seekBar.getProgress());
                if (Volume.updateVolume(localVolume, Database.getInstance(context)))
                    Timber.d("Update successful");
                else
                    Timber.e("Update failed");
            }
        });
    }

    /**
     * Integer mean of every row's volume, read from the adapter's cursor, with newValue
     * substituted for the row matching volumeId. Rows at 20, 60 and 40 with the second dragged to
     * 80 total 140, giving 140 / 3 = 46 with the remainder dropped.
     */
    private int getAverage(int newValue, Long volumeId) {
        int runningTotal = 0;

        for (int i = 0; i < getCount(); i++) {
            Volume currentVol = Volume.cursorToVolume((Cursor) getItem(i));

            if (currentVol.getId() == volumeId.longValue()) {
                runningTotal += newValue;
            } else {
                runningTotal += currentVol.getVolume();
            }
        }
        return runningTotal / getCount();
    }

    @Override
    public View newView(final Context context, final Cursor c, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false; the list attaches the row view itself.
        View v = inflater.inflate(R.layout.speaker_volume_list_item, parent, false);

        final Volume volume = Volume.cursorToVolume(c);
        Long volumeId = volume.getId();

        // This allows all of the sliders to scroll at once. Only subscribe if not already subscribed
        if (!mMasterVolumeSubscriptions.containsKey(volumeId))
            mMasterVolumeSubscriptions.put(volumeId, _masterVolumeObservable
                    .subscribe(new Consumer<Integer>() {
                // Keeps the last level computed from the stream since the last 1000, or -1 when
                // there is none. It is written to the database when 1000 arrives.
                private int value = -1;

                @SuppressLint("CheckResult")
                @Override
                public void accept(Integer masterVolume) throws Exception {

                    Single.create((SingleOnSubscribe<Integer>) e -> {
                        // The row is read again each time, so a drag on its own slider or its
                        // ignore button counts, and an ignored speaker (0) stays ignored.
                        Volume stored = Volume.fetchVolumeById(volumeId, Database.getInstance(context));
                        // 1000 stores the last computed volume instead of moving the slider
                        if (masterVolume == 1000) {
                            // Nothing is stored when no level was computed since the previous
                            // 1000, or when the row was ignored in the meantime.
                            if (value >= 0 && stored.getVolume() != 0) {
                                stored.setVolume(value);
                                Volume.updateVolume(stored, Database.getInstance(context));
                            }
                            value = -1;
                        }
                        else if (stored.getVolume() != 0) {
                            // Each level is measured against the notification's volume, not the
                            // previous emission, and the fraction is applied to the row's freshly
                            // read level.
                            float percentChange = getPercentChange(masterVolume);

                            // Filters out the -99 marker of a zero fraction, so a master level
                            // equal to the notification's volume moves nothing.
                            if ((int) getNewVolume(percentChange, stored) >= 0) {
                                this.value = (int) getNewVolume(percentChange, stored);
                                e.onSuccess(value);
                            }
                        }
                    }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newVolumeLevel -> {
                            // Runs on the main thread. No slider shows the row while it is
                            // scrolled out of the list.
                            DiscreteSeekBar volumeSlider = parent.findViewWithTag(volumeId);
                            if (volumeSlider != null) volumeSlider.setProgress(newVolumeLevel);
                        });
                }
            }));
        // The subscription belongs to the row id, not this view, so it outlives the view and
        // updates whichever view later carries the tag.
        return v;
    }

    /**
     * Must be called when the adapter is dropped; clearing the map lets a later newView for the
     * same row subscribe again.
     */
    @Override
    public void close() {

        if (mMasterVolumeSubscriptions != null && !mMasterVolumeSubscriptions.isEmpty()) {
            for (Long volumeId : mMasterVolumeSubscriptions.keySet())
                if (!mMasterVolumeSubscriptions.get(volumeId).isDisposed())
                    mMasterVolumeSubscriptions.get(volumeId).dispose();

            mMasterVolumeSubscriptions.clear();
        }
    }
}
