/*
 * Runs the public-address broadcast screen: a speaker list, a volume slider, a tone switch, an
 * "everywhere" switch and a text field whose text is broadcast to the speakers. The fragment binds
 * to MainService and registers as its callback listener. It rebuilds its controls through
 * setUpBroadcastView once both a non-empty speaker array and the PA notification are loaded, which
 * can happen on connect, after tone sync, on the enabled state, or when the local
 * notificationsUpdated broadcast arrives. Sending first stores a per-speaker volume for the PA
 * notification and then sends the message with a timed animation, while a non-enabled service
 * state hides the controls and shows the disconnected view.
 */
package bralelix.renvivex.Views;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import com.github.ybq.android.spinkit.SpinKitView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.evvizo.model.upnp.IUpnpDevice;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainService;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.ToneSyncStatus;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Volume;
import bralelix.renvivex.voice.MicController;

import timber.log.Timber;

public class BroadcastFragment extends Fragment implements MainService.IActivityCallbacks {

    /**
     * Argument key for the BroadcastOption; onViewCreated reads it and falls back to LIST only
     * when the fragment has no arguments bundle at all.
     */
    public static final String BROADCAST_OPTION = "BROADCAST_OPTION";
    private BroadcastOption broadcastOption;
    /**
     * Last loaded PA notification; setUpBroadcastView does nothing while this is null. onToneSync
     * assigns it on the IO thread, the other paths assign it on the calling thread.
     */
    Notification paNotification;
    private MainService mService;
    private boolean mBound;
    /**
     * Snapshot of the service's devices, taken on connect and on each enabled state; its length is
     * compared with the adapter's active speakers to decide the everywhere switch.
     */
    private IUpnpDevice[] speakerArray;
    private IntercomListAdapter speakerListAdapter;
    private ListView speakerListView;
    private SwitchCompat everywhereSwitch;
    /**
     * When true, pausing stops and closes the mic controller, and sending goes through
     * stopRecordingAndBroadcast instead of broadcasting typed text.
     */
    private boolean paOn;
    private MicController mMicController;
    private View mView;
    private ServiceConnection mServiceConnection;
    private View parentLayout;
    private BroadcastReceiver mNotificationUpdatedReceiver;

    /**
     * Marks that the everywhere switch is being unchecked by the list observer rather than by the
     * user, so the switch listener skips disableAll; being static, it is shared by every instance
     * of this fragment.
     */
    private static boolean isFromDataObserver = false;

    public BroadcastFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The receiver lives as long as the view: onDestroyView unregisters it.
        mNotificationUpdatedReceiver = getNotificationUpdatedReceiver();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mNotificationUpdatedReceiver,
                        new IntentFilter("renvivex.bralelix.notificationsUpdated"));
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.broadcast_fragment_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the same receiver instance that onCreateView registered, so each view
        // creation pairs with exactly one removal.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNotificationUpdatedReceiver);
    }

    private BroadcastReceiver getNotificationUpdatedReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is loaded on the IO scheduler and the view is rebuilt on the
                // main thread. With no PA notification stored, the view is left as it is.
                Single.fromCallable(() -> Notification.getPaNotification(getContext()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(notification -> {
                            // The field is replaced before the rebuild because setupVolumeSlider
                            // and setupToneSwitch read paNotification, not the lambda argument.
                            paNotification = notification;
                            setUpBroadcastView();
                        }, e -> Timber.e(e, "onReceive: no PA notification"));
            }
        };
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service would otherwise keep calling back into this destroyed fragment.
        if (mService != null) {
            mService.removeListener(this);
        }
        // Pairs with the single bind made in onViewCreated; the connection outlives view
        // recreation, so unbinding waits for the fragment itself to be destroyed.
        getActivity().unbindService(mServiceConnection);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The mic is released only in PA mode; exceptions are printed so the rest of onPause still
        // completes.
        if (paOn) {
            try {
                mMicController.stopRecording();
                mMicController.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindToMainService(ServiceConnection serviceConnection) {
        Intent intent = new Intent(getContext(), MainService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later, asynchronously,
        // in onServiceConnected.
        getActivity().bindService(intent, serviceConnection, Context.BIND_IMPORTANT|Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        this.mView = view;

        final Bundle bundle = getArguments();

        // If a bundle exists but has no BROADCAST_OPTION entry, get returns null and
        // broadcastOption ends up null rather than LIST.
        if (bundle != null) {
            broadcastOption = (BroadcastOption) bundle.get(BROADCAST_OPTION);
        } else {
            broadcastOption = BroadcastOption.LIST;
        }

        // The connection field persists across view recreations while the fragment lives, so this
        // guard makes the bind happen only on the first view.
        if (mServiceConnection == null) {
            mServiceConnection = getServiceConnection();
            bindToMainService(mServiceConnection);
        }

        this.mView.findViewById(R.id.disconnected_view).setOnClickListener((View view2) -> {
            Timber.d("Status clicked");
            // A balance of zero or less shows a snackbar whose action opens billing; for example
            // balance 0 gives the snackbar, balance 5 enables the status fragment instead.
            if (PersistentStorage.retrieveRemainingBalance(getActivity().getApplicationContext()) <= 0) {
                View.OnClickListener listener = (View view3) -> BillingActivity.launchActivity(getActivity(), 0);
                MyTools.showSnackWithAction(view2,
                        getString(R.string.balance_is_zero_message), listener, getString(R.string.fill_up_balance));
            } else {

                // The status fragment is looked up by its container id in this fragment's manager
                // and cast directly.
                StatusFragment statusFragment = (StatusFragment) getFragmentManager()
                        .findFragmentById(R.id.StatusFragment);
                statusFragment.setEnabled(true);
            }
        });
        parentLayout = view.findViewById(R.id.parent_layout);
        speakerListView = view.findViewById(R.id.listview_intercom);
        everywhereSwitch = view.findViewById(R.id.switch_all);
        TextView broadcastTitle = view.findViewById(R.id.broadcast_title);
        ImageView micButton = view.findViewById(R.id.image_mic);
        micButton.setOnClickListener((View v) -> {
           // The mic button opens the broadcast dialog in VOICE mode; cancelling the dialog only
           // logs.
           NavDrawer.showBroadcastDialog(getActivity(),
                   view,
                   BroadcastOption.VOICE, (DialogInterface dialog) ->
                           Timber.d("onCancel: Canceled"));
        });
        // Clears all four compound drawables on the title.
        broadcastTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The text field works without the service; the list, slider and switches are wired later
        // by setUpBroadcastView.
        setupBroadcastTextLayout();
    }

    private void setupVolumeSlider() {
        // Both are required because the slider's listener is built from the adapter's active
        // speakers and its position comes from the notification.
        if (paNotification != null && speakerListView.getAdapter() != null) {
            DiscreteSeekBar volumeSeekBar = mView.findViewById(R.id.volumeSlider);
            // The stored notification volume is cast to int to position the slider.
            volumeSeekBar.setProgress(((int) paNotification.getVolume()));
            // Replaces any earlier listener; the volume is saved only when a drag ends, not on
            // every progress step.
            volumeSeekBar.setOnProgressChangeListener(getVolumeChangeListener(speakerArray,
                    ((IntercomListAdapter) speakerListView.getAdapter()).getActiveSpeakers()));
        }
    }

    private void setupToneSwitch() {
        if (paNotification != null) {
            SwitchCompat toneStatusSwitch = mView.findViewById(R.id.tone_status_switch);
            if (getActivity() != null) {
                // On the main thread runOnUiThread runs at once, so the switch takes the stored
                // value before the listener below is attached; on a later rebuild, the earlier
                // listener is still attached at this moment.
                getActivity().runOnUiThread(() -> {
                    boolean enabled = paNotification.isToneEnabled();
                    toneStatusSwitch.setChecked(enabled);
                });
            }
            toneStatusSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The toggle reloads the notification from storage and changes only its tone flag
                // before saving, rather than writing the field's copy.
                Notification paNotification = Notification.getPaNotification(getContext());
                paNotification.setToneEnabled(isChecked);
                Database.getInstance(getContext()).updateNotification(paNotification);
            });
        }
    }

    private void setupBroadcastTextLayout() {
        EditText broadcastEditText = mView.findViewById(R.id.editTextBroadcast);
        ImageView sender = mView.findViewById(R.id.send_button);
        // The send button gets a listener with no animation view; sendBroadcast finds its own
        // views by id.
        sender.setOnClickListener(getBroadcastButtonListener(
                getContext(),
                mView,
                null,
                mMicController,
                broadcastEditText));

        // Single-line mode lets the keyboard deliver an editor action instead of inserting a
        // newline.
        broadcastEditText.setSingleLine(true);

        broadcastEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            boolean enterKeyPressed = false;
            // Only IME_ACTION_SEND sends and returns true to consume the action; any other action
            // returns false so default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendBroadcast(v, getContext(), mView, null, broadcastEditText);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(broadcastEditText.getWindowToken(), 0);
                enterKeyPressed = true;
            }
            return enterKeyPressed;
        });
    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // Bound to MainService, cast the IBinder and get the MainService instance

                mBound = true;
                // The binder is cast to MainService.LocalBinder, the binder type through which
                // getService returns the MainService instance.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mService = binder.getService();
                // Registering here is what delivers onToneSync and onNewState to this fragment;
                // onDestroy removes it.
                mService.setListener(BroadcastFragment.this);
                // An empty device collection gives a zero-length array, which keeps the view
                // hidden.
                speakerArray = mService.getDevices().toArray(new IUpnpDevice[0]);
                // The view is built at connect time only if tones are already synced; otherwise
                // onToneSync builds it later. The context check covers a fragment no longer
                // attached.
                if (mService.getTonesSyncStatus() == ToneSyncStatus.SYNC_SUCCESSFUL) {
                    if (speakerArray != null && speakerArray.length > 0 && getContext() != null) {
                        setUpBroadcastView();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
    }

    /**
     * parentLayout is null until onViewCreated, hence the checks in both visibility helpers.
     */
    private void enableView() {
        if (parentLayout != null) parentLayout.setVisibility(View.VISIBLE);
    }

    private void disableView() {
        if (parentLayout != null) parentLayout.setVisibility(View.GONE);
    }


    @Override
    public void onNeedSignOut() {

    }



    @Override
    public void onBalanceIsZero() {

    }

    private DiscreteSeekBar.OnProgressChangeListener getVolumeChangeListener(IUpnpDevice[] allSpeakers,
                                                                             ArrayList<IUpnpDevice> activeSpeakers) {
        return new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Reloads the notification from storage, sets its volume to the final slider
                // position, and saves it.
                Notification paNotification = Notification.getPaNotification(BroadcastFragment.this.getContext());
                paNotification.setVolume(seekBar.getProgress());
                Database.getInstance(BroadcastFragment.this.getContext()).updateNotification(paNotification);
            }
        };
    }

    @NonNull
    private View.OnClickListener getBroadcastButtonListener(Context context,
                                                            View view,
                                                            SpinKitView broadcasting_animation,
                                                            MicController mMicController,
                                                            EditText broadcastEditText
    ) {
        // The click delegates to sendBroadcast with the context, view and field captured when
        // setupBroadcastTextLayout ran.
        return (View v) -> sendBroadcast(v, context, view, broadcasting_animation, broadcastEditText);
    }


    private void setUpEverywhereSwitch() {
        if (speakerListAdapter != null) {
            // When all speakers are active the switch is checked; otherwise the flag is set before
            // unchecking. Example: three speakers, user deactivates one, 2 != 3, so the switch
            // unchecks but the listener leaves the other two active.
            speakerListAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (((IntercomListAdapter) speakerListView.getAdapter()).getActiveSpeakers().size() == speakerArray.length)
                        everywhereSwitch.setChecked(true);
                    else {
                        isFromDataObserver = true;
                        everywhereSwitch.setChecked(false);
                    }
                    super.onChanged();
                }
            });

            // This sets the initial switch state before the listener below is attached, so this
            // first sync does not call enableAll or disableAll. The listener of an earlier setup
            // is taken off first.
            everywhereSwitch.setOnCheckedChangeListener(null);
            // Initial state: checked only when every speaker in speakerArray is active.
            if (((IntercomListAdapter) speakerListView.getAdapter()).getActiveSpeakers().size() == speakerArray.length)
                everywhereSwitch.setChecked(true);
            else {
                // On the main thread the uncheck runs at once, before the listener below is
                // attached.
                isFromDataObserver = false;
                if(getActivity()!=null)
                    getActivity().runOnUiThread(()->everywhereSwitch.setChecked(false));
            }
            everywhereSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                IntercomListAdapter listAdapter = (IntercomListAdapter) speakerListView.getAdapter();
                // A user check activates every speaker; a user uncheck deactivates every speaker
                // unless the observer set the flag. Either way the flag is cleared after the
                // change.
                if(isChecked){
                    Timber.d("onCheckedChanged: checked");
                    listAdapter.enableAll();
                    // Setting the same adapter again makes the list redraw its rows with the new
                    // active state.
                    speakerListView.setAdapter(listAdapter);
                }else{

                    Timber.d("onCheckedChanged: not checked : "+ isFromDataObserver);
                    if(!isFromDataObserver){
                        listAdapter.disableAll();
                        speakerListView.setAdapter(listAdapter);
                    }
                }

                isFromDataObserver = false;
            });
        }
    }


    private void sendBroadcast(View v, Context context, View view, SpinKitView broadcasting_animation, EditText broadcastEditText) {
        String broadcastData = broadcastEditText.getText().toString();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(broadcastEditText.getWindowToken(), 0);
        SpinKitView animationView = view.findViewById(R.id.broadcasting_animation);
        ImageView send_button = view.findViewById(R.id.send_button);
        ImageView sent_icon = view.findViewById(R.id.sent_icon);

        // Nothing is stored or sent unless MainService's shared state is enabled; otherwise only a
        // snackbar appears.
        if (MainService.isEnabled.getState() != EnableObservable.SONOFYSTATE.enabled) {
            MyTools.showSnack(v, context.getString(R.string.disabled_snack));
        } else {
            // Volumes are stored before sending: every listed speaker gets a row for the PA
            // notification. Example: slider 60, speakers A, B, C with A and C active gives A=60,
            // B=0, C=60.
            ArrayList<IUpnpDevice> activeSpeakers = speakerListAdapter.getActiveSpeakers();
            DiscreteSeekBar volumeSeekBar = mView.findViewById(R.id.volumeSlider);
            int volume = volumeSeekBar.getProgress();
            for (IUpnpDevice speaker : speakerListAdapter.getAllSpeakers()) {
                Volume volumeObj = Volume.fetchVolumeByNotificationAndSpeaker(
                        Notification.getPaNotification(view.getContext()).getId(),
                        speaker.getUID(), Database.getInstance(view.getContext()));
                if (activeSpeakers.contains(speaker)) {
                    volumeObj.setVolume(volume);
                } else {
                    volumeObj.setVolume(0);
                }
                // Each volume row is written back with insertVolume before the next speaker is
                // handled.
                Volume.insertVolume(volumeObj,true, Database.getInstance(view.getContext()));
            }

            // PA mode ends recording and sends the voice message; otherwise the typed text is sent
            // as is, including an empty string.
            if (paOn) {
                stopRecordingAndBroadcast(paOn, broadcasting_animation, context, view);
            } else {
                MyTools.broadcastMsg(Notification.getPANotificationPkgName(), broadcastData, context);
                // Animation sequence: spinner shown and send button hidden now, spinner replaced
                // by the sent icon at 3 s, send button back and icon hidden at 5 s.
                animationView.setVisibility(View.VISIBLE);
                send_button.setVisibility(View.INVISIBLE);
                Runnable runnable1 = () -> {
                    animationView.setVisibility(View.GONE);
                    sent_icon.setVisibility(View.VISIBLE);
                };
                Runnable runnable2 = () -> {
                    send_button.setVisibility(View.VISIBLE);
                    sent_icon.setVisibility(View.GONE);
                };
                // Both delays count from this moment on the main looper, so the sent icon stays up
                // for 2 s.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(runnable1, 3000);
                handler.postDelayed(runnable2, 5000);
            }
        }
    }

    /**
     * Stops and closes the mic controller, sends a fixed string instead of typed text, then runs
     * the same 3 s and 5 s sequence while yourVoicePA stays unclickable until the second step.
     */
    private void stopRecordingAndBroadcast(boolean paOn, SpinKitView broadcasting_animation, Context context, View view) {
        SpinKitView animationView = view.findViewById(R.id.broadcasting_animation);
        FloatingTextButton sendBroadcastButton = view.findViewById(R.id.sendBroadcastButton);
        ImageView yourVoicePA = view.findViewById(R.id.yourVoicePA);
        ImageView sent_icon = view.findViewById(R.id.sent_icon);
        // The passed-in animation view is hidden here, separately from the broadcasting_animation
        // view found by id, which is shown below.
        broadcasting_animation.setVisibility(View.INVISIBLE);
        try {
            mMicController.stopRecording();
            mMicController.close();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The message body is this fixed string, not the contents of the text field.
        MyTools.broadcastMsg(Notification.getPANotificationPkgName(), "co.bralelix.renvivex.use_your_voice", context);
        animationView.setVisibility(View.VISIBLE);
        sendBroadcastButton.setVisibility(View.INVISIBLE);
        yourVoicePA.setClickable(false);
        Runnable runnable1 = () -> {
            animationView.setVisibility(View.GONE);
            sent_icon.setVisibility(View.VISIBLE);
            yourVoicePA.setClickable(false);
        };
        Runnable runnable2 = () -> {
            sent_icon.setVisibility(View.GONE);
            yourVoicePA.setClickable(true);
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable1, 3000);
        handler.postDelayed(runnable2, 5000);
    }


    @Override
    public void onToneSync(boolean success) {
        if(success) {
            // The notification is loaded and stored on the IO thread and the view is rebuilt on
            // the main thread; a failed load is only logged.
            Single.create(emitter -> {
                paNotification = Notification.getPaNotification(getContext());
                emitter.onSuccess(paNotification);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe((o) -> {
                        setUpBroadcastView();
                    }, e -> Timber.e(e, "onToneSync: no PA notification"));
        }
    }


    @Override
    public void onNewState(EnableObservable.SONOFYSTATE state) {
        if (state == EnableObservable.SONOFYSTATE.enabled) {
            // Devices and notification are read on the calling thread and the rebuild is posted to
            // the main looper; mService is set because callbacks are registered only after
            // connecting.
            speakerArray = mService.getDevices().toArray(new IUpnpDevice[0]);
            paNotification = Notification.getPaNotification(getContext());
            new Handler(Looper.getMainLooper()).post(() -> {
                setUpBroadcastView();
            });
        } else {
            // Any state other than enabled hides the controls and shows the disconnected view.
            disableView();
            enableDisconnect();
        }
    }

    final void setUpBroadcastView() {
        // The list is built first because the slider and everywhere switch read the adapter that
        // updateListView installs; the controls become visible only at the end.
        if (speakerArray != null && speakerArray.length > 0 && paNotification != null) {
            disableDisconnect();
            updateListView();
            setupVolumeSlider();
            setupToneSwitch();
            setUpEverywhereSwitch();
            enableView();
        }
    }

    private void disableDisconnect() {
        // mView is assigned in onViewCreated, so these helpers assume the view exists.
        mView.findViewById(R.id.disconnected_view).setVisibility(View.GONE);
    }

    private void enableDisconnect(){
        mView.findViewById(R.id.disconnected_view).setVisibility(View.VISIBLE);
    }

    private void updateListView() {
        if (speakerArray.length > 0 && getContext() != null) {
            // A fresh adapter built from the current speakerArray replaces the previous one on
            // each rebuild.
            speakerListAdapter = new IntercomListAdapter(getContext(),
                    R.layout.item_new_intercom_list, speakerArray);
            speakerListView.setAdapter(speakerListAdapter);
        }
    }
}
