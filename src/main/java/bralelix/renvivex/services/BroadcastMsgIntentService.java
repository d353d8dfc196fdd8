/*
 * Announces an incoming notification over UPnP renderers by playing a tone, a spoken message, or
 * both. Each intent passes through checks in onHandleIntent (service enabled, a renderer command,
 * discovered devices, stored notification settings, idle, do-not-disturb, pause) and then reaches
 * play. play starts speech synthesis and a topology refresh in the background, drops muted or
 * disabled speakers, and records and stops what each speaker was doing. It then joins the speakers
 * into one group, sets volumes, plays through playOnCoordinators, and calls restoreGroupsAndAudio
 * to rebuild the earlier groups and resume earlier playback. The fields set during play
 * (devicesToBroadcast, areSpeakersGrouped) are read again by onHandleIntent when play fails. A
 * static executor and a static TTS future are shared by all instances, and a Timer stops the
 * service once TIMEOUT_TO_PLAY_SECONDS has passed.
 */
package bralelix.renvivex.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.Time;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.RemoteInput;

import co.renvivex.bralelix.R;

import com.google.common.util.concurrent.SettableFuture;
import com.wavhelper.pcm.PcmAudioHelper;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

import org.evvizo.controller.cling.ServiceListener;
import org.evvizo.model.cling.didl.ClingMicItem;
import org.evvizo.model.upnp.IRendererCommand;
import org.evvizo.model.upnp.IRendererState;
import org.evvizo.model.upnp.IUpnpDevice;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.Item;
import org.xmlpull.v1.XmlPullParserException;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainService;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.controller.PhoneInteractiveState;
import bralelix.renvivex.controller.TopologyXMLParser;
import bralelix.renvivex.controller.TtsController;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Speaker;
import bralelix.renvivex.model.Volume;
import bralelix.renvivex.networkRequests.TtsApi;
import bralelix.renvivex.receivers.OnQuickBroadcast;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;

import timber.log.Timber;

public class BroadcastMsgIntentService extends IntentService {

    /**
     * Fallback tone address that setupToneFile uses when the notification's tone id has no row in
     * the database.
     */
    public static final String DEFAULT_TONE_URL = "https://storage.googleapis.com/alerts.example/pa.mp3";
    /**
     * Serves two limits: the hang timer, converted to 100000 ms, and the separate wait on each
     * coordinator's play in playOnCoordinators.
     */
    private static final int TIMEOUT_TO_PLAY_SECONDS = 100; // kill thread if taking too long
    /**
     * Seconds setupVoiceFile waits for the TTS future before it treats the voice as missing and
     * returns null.
     */
    private static final int WAIT_FOR_TTS_TIMEOUT = 20;
    /**
     * Static, so the pool made by the first constructed instance is reused by every later one;
     * resume, state-update, topology and per-coordinator play tasks all run on it.
     */
    private static ExecutorService executorService;
    private static final String TAG = "BroadcastMsgIntentService";
    /**
     * Static and replaced by play for each voice notification. It is completed by the cloud
     * result, by the local TTS fallback, or with null when local synthesis fails. setupVoiceFile
     * is the only reader.
     */
    private static SettableFuture<ClingMicItem> mTtsFileCreatedFuture;
    protected MyApplication app;
    /**
     * Per-intent watchdog; rescheduled at the start of every intent that passes the enable check,
     * and cancelled in onDestroy.
     */
    private Timer preventHangTimer;
    private IRendererCommand mRendererCommand;
    /**
     * Assigned only when the notification has tone enabled. A value left from an earlier intent is
     * harmless, because playOnDevice checks isToneEnabled before playing it.
     */
    private ClingMicItem toneItem;
    private Context mContext;
    /**
     * Devices chosen by play for this broadcast. onHandleIntent passes it to restoreGroupsAndAudio
     * when play fails after grouping.
     */
    private ArrayList<IUpnpDevice> devicesToBroadcast;
    /**
     * Set to true by play right after grouping and cleared by restoreGroupsAndAudio once it
     * finishes; true after a failure means the speakers are still joined.
     */
    private boolean areSpeakersGrouped;
    /**
     * Name of the recorded file for voice-activation intents; setupVoiceFile places it in the
     * storage URI after the account name.
     */
    private String voiceFileName;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public BroadcastMsgIntentService() {
        super("BroadcastMsgIntentService");
        // The pool is created on first construction and kept afterwards, so its threads are not
        // tied to a single service run.
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        Timber.d("BroadcastMsgIntentService: Initialized!");
    }


    @Override
    public void onDestroy() {
        Timber.d("onDestroy: ");
        // TtsController.getInstance is only called here when isInitialized is set. createTtsFile
        // is what obtains the controller, for the local fallback.
        if (TtsController.isInitialized){
            TtsController.getInstance(getApplicationContext()).shutdown();
        }
        // Cancelling here keeps a pending exitTask from calling stopSelf on a service that is
        // already being destroyed.
        if (preventHangTimer != null) {
            preventHangTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("In intent service");
        // A null isEnabled lets the intent through; only a state that is set and not enabled drops
        // it.
        if (MainService.isEnabled != null && MainService.isEnabled.getState() != EnableObservable.SONOFYSTATE.enabled) {
            return;
        }

        // If the broadcast runs past TIMEOUT_TO_PLAY_SECONDS, the timer calls stopSelf. Each exit
        // path after a successful play cancels it; one left by an earlier intent that returned
        // early is cancelled here.
        if (preventHangTimer != null) {
            preventHangTimer.cancel();
        }
        preventHangTimer = new Timer();
        // 100 seconds times 1000 gives 100000 ms; exitTask fires once after that delay unless the
        // timer is cancelled first.
        preventHangTimer.schedule(exitTask(), TIMEOUT_TO_PLAY_SECONDS * 1000); // stop the service if it takes too long

        mContext = getApplicationContext();
        // Every UPnP step below, including grouping, volume, play and resume, goes through this
        // command object, so there is nothing to do without it.
        mRendererCommand = MainService.getRendererCommand(getApplicationContext());
        if (mRendererCommand == null) {
            Timber.e("onHandleIntent: Enabled but not bounded to upnpservice!  RendererCommand is null");
            Timber.e(new Throwable("RendererCommand is somehow null"));
            return;
        }

        //get list of devices, return if none
        Collection<IUpnpDevice> devices = MainService.getUpnpServiceController(getApplicationContext()).getServiceListener().getFilteredDeviceList(MainService.getUpnpServiceController(getApplicationContext()).getRendererDiscovery().getCallableFilter());
        if (devices.isEmpty()) {
            Timber.e("There are no devices, need to refresh devices");
            Timber.e(new Exception(getString(R.string.No_speakers_retrying)));
            MyTools.sendNotification(getString(R.string.no_speakers), getApplicationContext());
            return;
        }

        //notification info
        String pkgName = intent.getStringExtra("pkgName");
        String caller = intent.getStringExtra("name");
        String sms = intent.getStringExtra("msg");

        //if coming from voice activation
        if (caller.contentEquals("co.bralelix.renvivex.use_your_voice")){
            voiceFileName = intent.getStringExtra("voice_file");
        }

        // For a quick action, caller becomes the text typed into the inline reply. For the PA
        // notification, play later copies it into voiceMsg so that it is spoken.
        if (caller.contentEquals(Constants.QUICK_ACTION)) {
            caller = processQuickAction(intent, caller);
        }
        //notification refinements
        Notification notification = Database.getInstance(mContext).fetchNotificationByPkgName(pkgName);
        // A null or disabled notification is dropped unless caller is exactly "Sonify". The branch
        // below accepts any caller that merely contains it.
        if (isNotificationNullOrDisabledAndNotTest(caller, notification)) {
            return;
        }

        // Test path: it skips the idle, do-not-disturb and pause checks, and it returns before the
        // balance is decremented.
        if (caller.contains("Sonify")) {
            try {
                play(intent, caller, sms, devices, notification);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                MyTools.sendNotification(getString(R.string.play_error), getApplicationContext());
            } catch (TimeoutException e) {
                e.printStackTrace();
                Timber.e("onHandleIntent: Exception: " + e);
                MyTools.sendNotification(getString(R.string.slow_network), getApplicationContext());
            }
            // A test that failed after grouping gets its speakers back as a broadcast does.
            if (areSpeakersGrouped) {
                try {
                    restoreGroupsAndAudio(devices, devicesToBroadcast);
                } catch (ExecutionException | InterruptedException e1) {
                    Timber.e(e1, "onHandleIntent: ");
                }
            }
            // Reached after success as well as after a caught failure, so the watchdog never fires
            // for a test that ended normally.
            preventHangTimer.cancel();
            return;
        }

        //check if we are idle.
        if (notification.isIdleOnly() && !pkgName.contentEquals("co.renvivex.emergency") && PhoneInteractiveState.isInteractive(mContext)) {
            return;
        }


        if (notification.isDoNotDisturbEnabled()) {
            Time current_time = new Time();
            //Anchor the DND window to the current date: the start moves to yesterday if its time of day
            //is still ahead of now, and the end moves to the day after the start if it is earlier in the day
            Time start_time = new Time();
            // The stored DND strings are parsed as RFC 3339 and moved into the local zone, so hour
            // and minute compare against local now.
            start_time.parse3339(notification.getStartTimeDND());
            start_time.switchTimezone(Time.getCurrentTimezone());
            Time end_time = new Time();
            end_time.parse3339(notification.getEndTimeDND());
            end_time.switchTimezone(Time.getCurrentTimezone());
            current_time.setToNow();
            if ((start_time.hour * 60 + start_time.minute) > (current_time.hour * 60 + current_time.minute)) {
                // monthDay - 1 can be 0 on the first of the month; normalize(true) rolls that back
                // to the last day of the previous month.
                start_time.set(start_time.second, start_time.minute, start_time.hour, current_time.monthDay - 1, current_time.month, current_time.year);
                start_time.normalize(true);
            } else {
                start_time.set(start_time.second, start_time.minute, start_time.hour, current_time.monthDay, current_time.month, current_time.year);
            }
            if ((start_time.hour * 60 + start_time.minute) > (end_time.hour * 60 + end_time.minute)) {
                // monthDay + 1 can pass the end of the month; normalize rolls it into the next
                // month.
                end_time.set(end_time.second, end_time.minute, end_time.hour, start_time.monthDay + 1, start_time.month, start_time.year);
                end_time.normalize(true);
            } else {
                end_time.set(end_time.second, end_time.minute, end_time.hour, start_time.monthDay, start_time.month, start_time.year);
            }
            // Example: DND is 22:00 to 07:00 and now is 06:00. The start (1320 min) is after now
            // (360), so it moves to yesterday 22:00. The start is after the end (420), so the end
            // becomes today 07:00. Now lies between them, so the intent is dropped. At 23:30 the
            // start stays today, the end becomes tomorrow 07:00, and the intent is dropped again.
            // Both comparisons are strict, so a time exactly at either bound plays.
            if (current_time.after(start_time) && current_time.before(end_time)) {
                return;
            }
        }

        //check if isPaused
        if (MainService.isPaused() && !pkgName.contentEquals("co.renvivex.emergency")) {
            return;
        }

        //build payload then ship
        try {
            play(intent, caller, sms, devices, notification);
        } catch (ExecutionException | TimeoutException | InterruptedException e) {
            // Groups are restored only if play got as far as grouping; earlier failures left the
            // speakers untouched.
            if (areSpeakersGrouped) {
                try {
                    restoreGroupsAndAudio(devices, devicesToBroadcast);
                } catch (ExecutionException | InterruptedException e1) {
                    e1.printStackTrace();
                    Timber.e(e1, "onHandleIntent: ");
                }
            }
            e.printStackTrace();
            if (e instanceof TimeoutException) {
                MyTools.sendNotification(getString(R.string.slow_network), getApplicationContext());
            } else {
                MyTools.sendNotification(getString(R.string.play_error), getApplicationContext());
            }
            Timber.e(new Throwable("Error playing broadcast: " + e.toString()));
            Timber.d("Caught Exception Playing: %s", e.toString());
        }
        // Charged after a successful play and after a caught failure alike, but not on any early
        // return or on the test path.
        PersistentStorage.decrementBalance(this.getApplicationContext());
        preventHangTimer.cancel();
    }

    private String processQuickAction(Intent intent, String caller) {
        // Reads the inline-reply results attached to the intent. With no results, caller keeps the
        // QUICK_ACTION value.
        Bundle result = RemoteInput.getResultsFromIntent(intent);
        if (result != null) {
            // Once the bundle exists it must hold "quick_reply", since toString is called on it
            // directly.
            caller = result.getCharSequence("quick_reply").toString();
        }
        // Reposts the Enabled foreground notification under FOREGROUND_NOTIFICATION_ID, replacing
        // whatever notification has that id.
        resetForegroundNotification();
        return caller;
    }

    private void resetForegroundNotification() {
        String enabledText = mContext.getString(R.string.Enabled);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.FOREGROUND_NOTIFICATION_ID, OnQuickBroadcast.createNotification(enabledText, mContext));
    }

    private boolean isNotificationNullOrDisabledAndNotTest(String caller, Notification notification) {
        // Example: notification null and caller "Sonify" gives false (go on); notification null
        // and caller "Hi" gives true (drop).
        return (notification == null || !notification.getStatus()) && !caller.contentEquals("Sonify");
    }


    private TimerTask exitTask() {
        // Runs on the Timer's own thread. stopSelf ends the service and leads to onDestroy, but it
        // does not interrupt the worker thread still inside onHandleIntent.
        return new TimerTask() {
            @Override
            public void run() {
                Timber.e("run: Took more than 100 seconds to get done with this broadcast, abort");
                Timber.e(new Throwable("run: Took more than 100 seconds to get done with this broadcast, abort"));
                stopSelf();
            }
        };
    }

    private void play(Intent intent, String caller, String sms, Collection<IUpnpDevice> devices, Notification notification)
            throws InterruptedException, ExecutionException, TimeoutException {
        final String pkgName = intent.getStringExtra("pkgName");
        // For the PA notification the spoken text is the caller itself;
        // getVoiceMessageWithSenderNameAndMsgAdded returns voiceMsg unchanged for that package.
        if (notification.getPkgName().contentEquals(Notification.getPANotificationPkgName())) {
            notification.setVoiceMsg(caller);
        }
        if (notification.isVoiceEnabled() && !caller.contentEquals("co.bralelix.renvivex.use_your_voice")) {
            // Synthesis starts before the topology, state and grouping work and runs beside it;
            // the result is only awaited in getVoiceItem. Voice activation plays a stored
            // recording instead.
            mTtsFileCreatedFuture = createTtsFileFuture(caller, sms, notification);
        }
        // Returns null when no device yields a topology request or the request throws; play then
        // goes on without the topology.
        Future updateCoordinatorsFuture = updateCoordinators(devices);
        if (notification.isToneEnabled()) {
            toneItem = getToneItem(notification);
        }

        // A copy, so that removals leave devices intact; the full set is still needed to put every
        // speaker back in its group.
        devicesToBroadcast = new ArrayList<IUpnpDevice>(devices);

        //remove devices that are disabled or have zero volume
        for (IUpnpDevice device : devices) {
            removeDisabledSpeakersAndThoseWithZeroVolume(notification, devicesToBroadcast, device);
        }

        // wait for groups to get updated
        if (updateCoordinatorsFuture != null) {
            // Waits for the topology parse, so coordinator flags and groups are current before
            // states are captured and speakers regrouped.
            updateCoordinatorsFuture.get();
        }
        Timber.d("play: update coordinators complete");
        //update states
        updateStatesAndStopPlayback(devicesToBroadcast);
        Timber.d("play: Update states complete");
        //group all speakers together
        groupAllSpeakers(devicesToBroadcast, devices);
        Timber.d("play: speakers grouped");
        // Lets onHandleIntent know, when play fails, that groups were changed and must be
        // restored. restoreGroupsAndAudio clears it once done.
        areSpeakersGrouped = true;
        //set volume of all
        setAllVolumes(devicesToBroadcast, notification);
        Timber.d("play: Set all volumes");
        // The wait for TTS (up to WAIT_FOR_TTS_TIMEOUT) happens here, after grouping and volume
        // setup, giving synthesis the longest possible head start.
        ClingMicItem voiceItem = getVoiceItem(caller, notification);

        //render coordinators
        playOnCoordinators(caller, devicesToBroadcast, notification, toneItem, voiceItem);

        // Success-path restore. On an exception this line is skipped, and onHandleIntent does the
        // restore instead.
        restoreGroupsAndAudio(devices, devicesToBroadcast);
        Timber.d("play: All done!");
    }

    private void removeDisabledSpeakersAndThoseWithZeroVolume(Notification notification, List<IUpnpDevice> devicesToBroadcast, IUpnpDevice device) {
        // Looking the speaker up also creates its database row when it is missing, and
        // getSpeakerVolume creates a missing volume row with the notification's default.
        Speaker speaker = getSpeakerAndCreateIfDoesntExist(device);
        Volume volume = getSpeakerVolume(speaker, notification);
        if (!speaker.isEnabled() || volume.getVolume() == 0) {
            // Removes by equals from the copy; a device with a stored volume of 0 for this
            // notification is never broadcast to.
            devicesToBroadcast.remove(device);
        }
    }

    private Speaker getSpeakerAndCreateIfDoesntExist(IUpnpDevice device) {
        // Speakers are keyed by the device UID.
        Speaker speaker = Speaker.fetchSpeakerById(device.getUID(), Database.getInstance(mContext));

        if (speaker == null) {
            speaker = createSpeakerAndInsertInDb(device);
        }
        return speaker;
    }

    private void restoreGroupsAndAudio(Collection<IUpnpDevice> allDevices, List<IUpnpDevice> devicesToBroadcast) throws ExecutionException, InterruptedException {
        // Works in three passes: split off the devices joined for the broadcast, rejoin every
        // device to the group it had before, then resume earlier playback in parallel.
        List<Future> futures = new ArrayList<>();
        // fix coordinators
        for (IUpnpDevice coordinator : devicesToBroadcast) {
            // After groupAllSpeakers, the non-coordinators among the broadcast devices are the
            // ones joined to the broadcast coordinator; each is asked to stand alone again.
            if (!coordinator.getIsCoordinator() && coordinator.hasService("AVTransport")) {
                futures.add(coordinator.becomeCoordinatorOfStandaloneGroup(mRendererCommand));
            }
        }
        for (Future future : futures) {
            // becomeCoordinatorOfStandaloneGroup may return null, which is skipped.
            if (future != null)
                future.get();
        }
        futures.clear();
        //restore state
        for (IUpnpDevice speaker : allDevices) {
            // getGroup holds the group this device belonged to before the broadcast. Members are
            // re-added to that coordinator one at a time, each call waited before the next.
            if (speaker.getGroup() != null) {
                IUpnpDevice coordinator = speaker.getGroup();
                if (!coordinator.getIsCoordinator())  //it is possible that a speaker that is a group member had been a coordinator in our device list
                {
                    // Unlike the null-checked futures elsewhere, this result is dereferenced
                    // directly, so becomeCoordinatorOfStandaloneGroup must return a future here.
                    coordinator.becomeCoordinatorOfStandaloneGroup(mRendererCommand).get();
                    coordinator.setIsCoordinator(true);
                }

                Future future = coordinator.addSpeaker(speaker, mRendererCommand);
                if (future != null) {
                    future.get();
                }
                speaker.setIsCoordinator(false);
            } else if (!speaker.getIsCoordinator() && speaker.hasService("AVTransport")) { //standalone speaker that is not a coordinator yet
                speaker.becomeCoordinatorOfStandaloneGroup(mRendererCommand).get();
                speaker.setIsCoordinator(true);
            }
        }

        //restore original
        for (IUpnpDevice coordinator : devicesToBroadcast) {
            // Each resume runs on the executor. resumePrevious catches its own exceptions, so
            // these gets only wait and do not fail on them.
            futures.add(getResumePreviousFuture(coordinator));
            Timber.d("Restored original 1: finished");
        }

        for (Future future : futures) {
            if (future != null)
                future.get();
        }
        // Reached only when every step above finished without throwing; an exception leaves the
        // flag true.
        areSpeakersGrouped = false;
    }

    @Nullable
    private ClingMicItem getVoiceItem(String caller, Notification notification) throws InterruptedException, ExecutionException {
        // Null when voice is disabled or TTS failed; playVoice then plays nothing and waits for
        // nothing.
        ClingMicItem voiceItem = null;
        if (notification.isVoiceEnabled()) {
            voiceItem = setupVoiceFile(caller);
            if (voiceItem == null) {
                Timber.e("play: Houston we have a problem...voiceItem is null");
            }
            Timber.d("play: voice item ready");
        }
        return voiceItem;
    }

    @NonNull
    private Speaker createSpeakerAndInsertInDb(IUpnpDevice device) {
        // The row is inserted and then read back by UID, so the caller gets the Speaker as stored
        // in the database.
        Speaker.makeSpeakerFromDeviceAndInsertInDb(device);
        return Speaker.fetchSpeakerById(device.getUID(), Database.getInstance(mContext));
    }

    @Nullable
    private ClingMicItem getToneItem(Notification notification) throws InterruptedException {
        // Never null in practice: setupToneFile builds an item on every branch. The check only
        // logs.
        ClingMicItem toneItem = setupToneFile(notification);
        if (toneItem == null) {
            Timber.e("play: Houston we have a problem...toneItem is null");
        }
        return toneItem;
    }

    private Future getResumePreviousFuture(IUpnpDevice upnpDevice) {
        // The Future completes when resumePrevious returns, not when the device has actually
        // resumed playing.
        return executorService.submit(() -> {
            resumePrevious(mRendererCommand, upnpDevice);
        });
    }

    private void setAllVolumes(List<IUpnpDevice> devicesToBroadcast, Notification notification) throws ExecutionException, InterruptedException, TimeoutException {
        // All volume requests are issued first and then awaited together, so they overlap across
        // speakers.
        List<Future> futures = new ArrayList<>();
        for (IUpnpDevice upnpDevice : devicesToBroadcast) {
            Future future = getSetVolumeFuture(upnpDevice, notification);
            futures.add(future);
        }
        for (Future future : futures) {
            if (future != null)
                future.get();
        }
    }

    private Future getSetVolumeFuture(IUpnpDevice upnpDevice, Notification notification) throws InterruptedException, ExecutionException, TimeoutException {
        Speaker speaker = Speaker.fetchSpeakerById(upnpDevice.getUID(), Database.getInstance(mContext));
        if (speaker == null) {
            Speaker.makeSpeakerFromDeviceAndInsertInDb(upnpDevice);
            speaker = Speaker.fetchSpeakerById(upnpDevice.getUID(), Database.getInstance(mContext));
        }
        Volume volume = getSpeakerVolume(speaker, notification);
        // For the PA notification the notification's own volume replaces the per-speaker value.
        // Example: stored 15 and notification 40 gives 40.
        if (notification.getPkgName().contentEquals(Notification.getPANotificationPkgName())) {
            volume.setVolume(notification.getVolume());
        }
        // Disabled speakers, or those at 0, get an explicit 0. Both branches send the request;
        // they differ only in that forced value.
        if (!speaker.isEnabled() || volume.getVolume() == 0) {
            volume.setVolume(0);
            return setSpeakerVolumes(upnpDevice, mRendererCommand, volume);
        } else {
            return setSpeakerVolumes(upnpDevice, mRendererCommand, volume);
        }
    }

    private void groupAllSpeakers(Collection<IUpnpDevice> devicesToBroadcast, Collection<IUpnpDevice> devices) throws ExecutionException, InterruptedException {
        // The map is used twice: first for the standalone requests keyed by device, then for the
        // join requests.
        HashMap<IUpnpDevice, SettableFuture<Boolean>> settableFutureMap = new HashMap<>();
        for (IUpnpDevice upnpDevice : devices) {
            // Walks every discovered device, not just the broadcast ones, so any device grouped
            // under another is split off before the new group is formed.
            if (!upnpDevice.getIsCoordinator() && upnpDevice.hasService("AVTransport"))
            {
                settableFutureMap.put(upnpDevice, upnpDevice.becomeCoordinatorOfStandaloneGroup(mRendererCommand));
            }
        }

        //ensure broadcasters are all coordinators!
        for (IUpnpDevice device : settableFutureMap.keySet()) {
            int tries;
            // Waits on the latest result and, while it is false, sends up to three further
            // requests. tries reaches 0 after the third retry whatever that retry returned, and
            // that is the case the log checks.
            for (tries = 3; !settableFutureMap.get(device).get() && tries > 0; tries--) {
                settableFutureMap.put(device, device.becomeCoordinatorOfStandaloneGroup(mRendererCommand));
            }
            if (tries == 0) {
                Timber.e(new Throwable("Failed to become coordinator after 3 retries"), "groupAllSpeakers: ");
            }
            // Marked as coordinator whatever the retries gave, so later passes treat it as one.
            device.setIsCoordinator(true);
        }
        settableFutureMap.clear();

        IUpnpDevice coordinatorUnit = null;
        //set coordinator unit
        for (IUpnpDevice upnpDevice : devicesToBroadcast) {
            if (upnpDevice.hasService("AVTransport")) {
                coordinatorUnit = upnpDevice;
                break;
            }
        }
        //2nd grouper units
        for (IUpnpDevice upnpDevice : devicesToBroadcast) {
            // If no broadcast device has AVTransport, coordinatorUnit stays null, and this same
            // hasService check keeps addSpeaker from ever being called on it.
            if (!upnpDevice.equals(coordinatorUnit) && upnpDevice.hasService("AVTransport")) {
                settableFutureMap.put(upnpDevice, coordinatorUnit.addSpeaker(upnpDevice, mRendererCommand));
                // Cleared at once, so playOnCoordinators skips the joined speakers and
                // restoreGroupsAndAudio knows to split them off again.
                upnpDevice.setIsCoordinator(false);
            }
        }

        for (Future future : settableFutureMap.values()) {
            if (future != null) {
                future.get();
            }
        }
    }

    private void playOnCoordinators(String caller, Collection<IUpnpDevice> devices, Notification notification,
                                    ClingMicItem toneItem, ClingMicItem voiceItem) throws InterruptedException, ExecutionException, TimeoutException {
        List<Future> futureList = new ArrayList<>();
        for (IUpnpDevice device : devices) {
            // Only devices still flagged as coordinators get a task; after grouping that is the
            // lead device plus any others whose flag stayed true.
            if (device.getIsCoordinator()) {
                // The runnable catches play errors itself, so future.get surfaces only timeouts,
                // cancellation or interruption.
                Runnable runnable = getPlayOnDeviceRunnable(caller, notification, device, toneItem, voiceItem);
                futureList.add(executorService.submit(runnable));
            }
        }
        // Waits on each coordinator in turn, with a separate limit of TIMEOUT_TO_PLAY_SECONDS for
        // each. On a timeout every play is cancelled, which interrupts its wait for STOPPED.
        for (Future future : futureList) {
            try {
                future.get(TIMEOUT_TO_PLAY_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                for (Future playing : futureList) {
                    playing.cancel(true);
                }
                // Rethrown, so onHandleIntent's catch restores the groups and shows the
                // slow-network message.
                throw e;
            }
        }
    }

    private void updateStatesAndStopPlayback(Collection<IUpnpDevice> devices) throws InterruptedException, ExecutionException {
        List<Future> updateStates = new ArrayList<>();
        for (IUpnpDevice device : devices) {
            // One task per device, all running at once. Each task catches its own errors, so a
            // failing device shows a notification but does not stop the broadcast.
            Future updateStatesFuture = executorService.submit(getUpdateStatesRunnable(device));
            updateStates.add(updateStatesFuture);
        }
        //wait for updates to finish then proceed to broadcast on all coordinators
        for (Future future : updateStates) {
            // All captures and stops must finish before grouping starts.
            future.get();
        }
    }

    private Runnable getUpdateStatesRunnable(IUpnpDevice device) {
        return () -> {
            try {
                updateStatesAndStopPlayback(device, mRendererCommand);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
                if (e instanceof TimeoutException)
                    MyTools.sendNotification(getString(R.string.slow_network), getApplicationContext());
                else
                    MyTools.sendNotification(getString(R.string.play_error), getApplicationContext());
                Timber.e(new Throwable("Error updating states: " + e.toString()));
            }
        };
    }

    @Nullable
    private ClingMicItem setupVoiceFile(String msg) throws InterruptedException, ExecutionException {
        ClingMicItem voiceItem;

        // msg is the caller here. The voice-activation URI is built from VOICE_STORAGE_URL, the
        // stored account name and voiceFileName.
        if (msg.contentEquals("co.bralelix.renvivex.use_your_voice")){//this is when we made a audio message include voice command
            AudioItem voiceAudioItem = new AudioItem(new Item());

            String voiceCommandUri = Constants.VOICE_STORAGE_URL + "/user_voice/%s/%s";
            voiceCommandUri = String.format(voiceCommandUri, Database.getInstance(getApplicationContext()).getSetting().getAccountName(), voiceFileName);

            long id = 2092015L;
            String ext = ".mp3";

            voiceItem = new ClingMicItem(voiceAudioItem, id, ext, voiceCommandUri);

        }else{
            try {
                // play assigns mTtsFileCreatedFuture whenever voice is enabled and this is not
                // voice activation, and getVoiceItem calls this only with voice enabled, so a
                // future exists on this branch.
                voiceItem = mTtsFileCreatedFuture.get(WAIT_FOR_TTS_TIMEOUT, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                e.printStackTrace();
                Timber.e("playVoice: TTS broken");
                // A timeout is reported as a null item, so the broadcast goes on with the tone
                // only.
                voiceItem = null;
            }
            if (voiceItem == null) {
                Timber.e("playVoice: TTS broken");
            }
        }
        return voiceItem;
    }

    private ClingMicItem setupToneFile(Notification notification) {
        AudioItem toneAudioItem = new AudioItem(new Item());
        Tone tone = Database.getInstance(getApplicationContext()).getToneById(notification.getToneId());
        ClingMicItem toneItem;
        // A tone id missing from the database falls back to DEFAULT_TONE_URL.
        if (tone == null) {
            Timber.d("setupToneFile: Tone is null!");
            Timber.e(new Throwable("Somehow notification tone is not in database, crucial issue"));
            toneItem = new ClingMicItem(toneAudioItem, DEFAULT_TONE_URL);
        } else {
            String fileName = tone.getFileName();
            // The extension starts at the last dot, for example "chime.mp3" gives ".mp3"; a file
            // name must contain a dot, or substring(-1) throws.
            String extension = fileName.substring(fileName.lastIndexOf(".")); //get ext
            long id = tone.getId();
            // File names containing "googleapis" are used directly as the URI; other tones are
            // served by the local media server using the tone id and extension, or passed as the
            // file name when no server is running.
            if (tone.getFileName().contains("googleapis")) {
                toneItem = new ClingMicItem(toneAudioItem, tone.getFileName());
            } else {
                if (ServiceListener.getMediaServer() != null) { //serve the tone from the local media server
                    toneItem = new ClingMicItem(toneAudioItem, id, extension, ServiceListener.getMediaServer().getAddress());
                } else {
                    toneItem = new ClingMicItem(toneAudioItem, tone.getFileName());
                }
            }
        }
        return toneItem;
    }

    @NonNull
    private Runnable getPlayOnDeviceRunnable(String caller, Notification notification, IUpnpDevice device, ClingMicItem toneItem, ClingMicItem voiceItem) {
        // Errors are turned into a log entry and a user notification inside the task, so one
        // failing coordinator does not abort the others.
        return () -> {
            try {
                playOnDevice(notification, device, toneItem, voiceItem);
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                Timber.e(new Throwable("Error playing broadcast: " + e.toString()));
                Timber.d("Exception: Restored original 1: finished");
                e.printStackTrace();
                if (e instanceof TimeoutException)
                    MyTools.sendNotification(getString(R.string.slow_network), getApplicationContext());
                else
                    MyTools.sendNotification(getString(R.string.play_error), getApplicationContext());
            }
        };
    }

    /**
     * With both tone and voice enabled, the tone starts immediately and the voice is queued as the
     * next URI on the same transport. The wait then lasts until both have finished, or until the
     * tone has when there is no voice item. With only one enabled, that one plays now and is
     * waited on.
     */
    private void playOnDevice(Notification notification, IUpnpDevice device, ClingMicItem toneItem, ClingMicItem voiceItem) throws InterruptedException, ExecutionException, TimeoutException {
        if (notification.isToneEnabled() && notification.isVoiceEnabled()) {
            // The tone starts now and waits only when there is no voice item. Otherwise the queued
            // voice below does the waiting, until both have played.
            playTone(device, voiceItem == null, toneItem, true);
            playVoice(device, true, voiceItem, false);
        } else {
            if (notification.isVoiceEnabled()) {
                playVoice(device, true, voiceItem, true);
            }
            if (notification.isToneEnabled()) {
                playTone(device, true, toneItem, true);
            }
        }
    }

    private SettableFuture<ClingMicItem> createTtsFileFuture(String caller, String sms, Notification notification) {
        SettableFuture<ClingMicItem> ttsFileCreatedFuture = SettableFuture.create();
        // The emergency package and the default calendar package speak caller verbatim; every
        // other package fills the stored voiceMsg template with the caller and the message.
        String voiceMsg = notification.getPkgName().contentEquals("co.renvivex.emergency") || notification.getPkgName().contentEquals(MyTools.getDefaultCalendarPackage(getApplicationContext())) ? caller : getVoiceMessageWithSenderNameAndMsgAdded(caller, sms, notification);
        createCloudTtsFile(voiceMsg, ttsFileCreatedFuture);
        return ttsFileCreatedFuture;
    }


    @SuppressLint("CheckResult")
    private void createCloudTtsFile(String voiceMsg, SettableFuture<ClingMicItem> ttsFileSettable) {
        // Runs on the io scheduler, and the subscription is not kept. Example: a default locale of
        // "sr_RS_#Latn" becomes "sr-RS_#Latn", then "sr-RS".
        Single.create(emitter -> {
            String oldLoc = Locale.getDefault().toString();
            String newLoc = oldLoc.replaceFirst("_", "-");
            TtsApi api = TtsApi.getInstance();
            newLoc = removeLastThirdIfPresent(newLoc);
            Timber.d("createCloudTtsFile: Locale: %s", newLoc);
            String url = api.getTtsFile(voiceMsg, newLoc, VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).loadGender(), VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).loadRate());
            // A null or empty first result triggers exactly one more identical request, and that
            // second result is emitted whatever it is. A null one errors the stream, which the
            // error handler treats as an empty result.
            if (url == null || url.isEmpty()) {
                emitter.onSuccess(api.getTtsFile(voiceMsg, newLoc, VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).loadGender(), VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).loadRate()));
            } else {
                emitter.onSuccess(url);
            }
        }).subscribeOn(Schedulers.io()).subscribe(ttsUrl -> {
            // An empty URL, or an error in the stream, falls back to on-device synthesis, which
            // completes the same future.
            if (((String) ttsUrl).isEmpty()) {
                createTtsFile(voiceMsg, getApplicationContext(), ttsFileSettable);//set backup plan to local tts
                Timber.e("createCloudTtsFile: Cloud tts failed");
            } else {
                AudioItem audioItemTTS = new AudioItem(new Item());
                Timber.d("createCloudTtsFile: %s", ttsUrl);
                ttsFileSettable.set(new ClingMicItem(audioItemTTS, (String) ttsUrl));
            }
        }, e -> createTtsFile(voiceMsg, getApplicationContext(), ttsFileSettable));
    }

    private String removeLastThirdIfPresent(String newLoc) {
        // Keeps the text before the first underscore. "en-US" has none and comes back unchanged.
        if (newLoc.contains("_")) {
            newLoc = newLoc.split("_")[0];
        }
        return newLoc;
    }

    private void createTtsFile(String voiceMsg, Context context, SettableFuture<ClingMicItem> ttsFileSettable) {
        TextToSpeech speech = TtsController.getInstance(context).getTtsEngine();
        // The listener does the synthesis once it is called with a status. A status other than
        // SUCCESS leaves the future unset, so setupVoiceFile times out after WAIT_FOR_TTS_TIMEOUT
        // and plays no voice.
        TtsController.getInstance(context).setOnEngineInitilized(getTtsEngineListener(voiceMsg, context, speech, ttsFileSettable));
    }

    @NonNull
    private TtsController.OnEngineInitListener getTtsEngineListener(final String voiceMsg, final Context context, final TextToSpeech speech, SettableFuture<ClingMicItem> ttsFileSettable) {
        return status -> {
            if (status == TextToSpeech.SUCCESS) {
                final HashMap<String, String> param = new HashMap<>();
                // The utterance id is just STREAM_MUSIC's number as text; the progress listener
                // below ignores the id.
                param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(AudioManager.STREAM_MUSIC));
                param.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));

                //Checks if the file that temp audio is set
                if (MainService.getTempAudioFilePath() == null) {
                    // Creates the temp audio path if it is missing; the check below reports when
                    // it is still missing afterwards.
                    MainService.setupFilesForAudioRecording(context);
                }

                if (speech != null && TtsController.getInstance(context).isTTSEngineInitialized()) {
                    if (MainService.getTempAudioFilePath() == null) {
                        Timber.e(new Exception("Broadcast failed because temp audio file did not exist"));
                        MyTools.sendNotification(getString(R.string.no_storage_perms), context);
                    }

                    speech.setSpeechRate(0.9f);
                    speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            AudioItem audioItemTTS = new AudioItem(new Item());

                            //update file
                            File file = new File(MainService.getTempAudioFilePath());
                            try {
                                // An IOException here is only printed, and the file is still
                                // offered to the renderers.
                                PcmAudioHelper.modifyRiffSampleRateData(file, 22050);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The WAV is served by the local media server under
                            // MainService.getAudioId(). Without that server there is no voice.
                            if (ServiceListener.getMediaServer() == null) {
                                // Completing with null rather than leaving the future unset lets
                                // setupVoiceFile return at once instead of waiting out its
                                // timeout.
                                ttsFileSettable.set(null);
                                return;
                            }
                            ClingMicItem voiceItem = new ClingMicItem(audioItemTTS, MainService.getAudioId(), ".wav", ServiceListener.getMediaServer().getAddress());
                            ttsFileSettable.set(voiceItem);
                        }

                        @Override
                        public void onError(String utteranceId) {
                            Timber.e("onError: Error doing tts");
                            // Null here makes setupVoiceFile log a TTS failure and the broadcast
                            // play without voice.
                            ttsFileSettable.set(null);
                        }
                    });


                    // synthesizeToFile returns -1 (TextToSpeech.ERROR) when the request is not
                    // queued. The future is then never set and times out in setupVoiceFile.
                    if (speech.synthesizeToFile(voiceMsg, param, MainService.getTempAudioFilePath()) != -1) {
                        Timber.d("Engine is synthesizing");
                    } else {
                        Timber.e("TTS engine failed for some reason, trying to re-initialize");
                        MyTools.sendNotification("TTS engine is dead, restarting", context);
                    }
                } else {
                    Timber.e("TTS engine is null or not intialized for some reason");
                    MyTools.sendNotification("TTS engine is dead, restarting", context);
                }
            }
        };
    }


    private String getVoiceMessageWithSenderNameAndMsgAdded(String name, String msg, Notification notification) {
        String PANotificationMsg = notification.getVoiceMsg();
        if (!notification.getPkgName().contentEquals(Notification.getPANotificationPkgName())) {
            if (name != null) {
                // quoteReplacement escapes $ and \ in the inserted text, so a name like "A$B" is
                // inserted literally rather than read as a group reference.
                String quotedName = Matcher.quoteReplacement(name);
                // The keywords are used as regular expressions by replaceAll. The literal "NAME"
                // placeholder is also filled with the caller name.
                PANotificationMsg = PANotificationMsg.replaceAll(getApplicationContext().getString(R.string.caller_name_keyword), quotedName).replaceAll("NAME", quotedName);
            }
            if (msg != null) {
                String quotedMsg = Matcher.quoteReplacement(msg);
                PANotificationMsg = PANotificationMsg.replaceAll(getApplicationContext().getString(R.string.msg_keyword), quotedMsg).replaceAll(getApplicationContext().getString(R.string.old_msg_keyword), quotedMsg);
            }
        }
        Timber.d("Msg = " + PANotificationMsg);
        return PANotificationMsg;
    }

    private void playVoice(IUpnpDevice speaker, boolean shouldWaitForStop, ClingMicItem voice, boolean now)
            throws InterruptedException, ExecutionException, TimeoutException {
        // A null item plays nothing and skips the wait, so the device finishes at once.
        if (null != voice) {
            renderCoordinators(speaker, mRendererCommand, voice, shouldWaitForStop, now);
        }
    }

    private void playTone(IUpnpDevice speaker, boolean shouldWaitForStop, ClingMicItem tone, boolean now)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (null != tone) {
            // Same as playVoice, but for the tone item.
            renderCoordinators(speaker, mRendererCommand, tone, shouldWaitForStop, now);
        }
    }

    private Future<?> updateCoordinators(final Collection<IUpnpDevice> devices) {
        // update current topology status
        try {
            // Only the first device that yields a topology request is used; its parsed topology
            // updates coordinator flags and groups for the whole collection.
            for (IUpnpDevice firstUpnpDevice : devices) {
                Future topologyFuture = mRendererCommand.getZoneGroupTopology(firstUpnpDevice);
                if (topologyFuture != null) {
                    Runnable runnable = getParseTopologyRunnable(devices, firstUpnpDevice, topologyFuture);
                    return executorService.submit(runnable);
                }
            }
        } catch (Exception e) {
            // Any exception while requesting the topology makes this return null, and play goes on
            // with the flags it already has.
            Timber.e(e, "updateCoordinators: ");
        }
        return null;
    }

    @NonNull
    private Runnable getParseTopologyRunnable(Collection<IUpnpDevice> devices, IUpnpDevice firstUpnpDevice, Future topologyFuture) {
        return () -> {
            try {
                // Waits for the topology request inside the executor task, so play can build items
                // and filter speakers meanwhile.
                topologyFuture.get();  //update zone topology
                if (!MyTools.isNullOrEmpty(firstUpnpDevice.getTopologyState())) {
                    parseTopology(firstUpnpDevice.getTopologyState(), devices);
                } else {
                    Timber.e(new Throwable("Failed to get group topology because getTopologyState was null"));
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                Timber.e(e, "updateCoordinators: ");
            }
        };
    }

    private void parseTopology(String xml, Collection<IUpnpDevice> devices) {
        TopologyXMLParser parser = new TopologyXMLParser();
        try {
            // A parse error is only logged, and devices keep the flags and groups they had.
            parser.parseCoordinatorsAndGroups(xml, devices);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            Timber.e(e);
        }
    }

    private void updateStatesAndStopPlayback(IUpnpDevice entry, IRendererCommand rendererCommand) throws InterruptedException, ExecutionException, TimeoutException {
        if (entry.getIsCoordinator() && entry.hasService("AVTransport")) {
            // Refreshes the coordinator before its previous state is read below and again in
            // resumePrevious.
            rendererCommand.updateFull(entry);
            // A current URI that is null, or that contains "spdif", leaves playback running; every
            // other URI is stopped.
            if (entry.getPreviousState().getMediaInfo().getCurrentURI() == null || entry.getPreviousState().getMediaInfo().getCurrentURI().contains("spdif")) { //do not stop if it is tv!
            } else {
                rendererCommand.commandStop(entry);
            }
        } else {
            // Non-coordinators only have their volume refreshed, and the request is awaited.
            Future future = rendererCommand.updateVolume(entry);
            future.get();
        }
    }

    private void resumePrevious(IRendererCommand rendererCommand, IUpnpDevice device) {
        try {
            // -1 marks a volume that was never captured; 25 is then used instead.
            if (device.getPreviousState().getVolume() == -1) {
                rendererCommand.setVolume(device, 25);
                Timber.e(new Exception("Previous state volume was not captured and was therefore -1"));
            } else {
                rendererCommand.setVolume(device, (int) device.getPreviousState().getVolume());
            }
            if (device.getIsCoordinator() && device.hasService("AVTransport")) {
                // The previous URI and metadata are set without playing; the callback decides how
                // to resume once that succeeds.
                rendererCommand.setURIWithMetaNoPlay(device, new OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                        if (device.getPreviousState().getMediaInfo().getCurrentURI() != null) {
                            try {
                                // A queue URI resumes with commandSeekTrack; any other URI is
                                // played again only if the earlier state was PLAY.
                                if (device.getPreviousState().getMediaInfo().getCurrentURI().contains("queue")) {
                                    rendererCommand.commandSeekTrack(device);
                                } else if (device.getPreviousState().getState() == IRendererState.State.PLAY) {
                                    rendererCommand.commandPlay(device);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(new Exception("Resume previous caught exception trying to resume: " + e.toString()));
        }
    }


    private void renderCoordinators(final IUpnpDevice speaker, IRendererCommand rendererCommand, ClingMicItem clingMicItem,
                                    boolean shouldWaitForStop, boolean now)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Devices without AVTransport cannot take a URI and return at once, without waiting.
        if (!speaker.hasService("AVTransport")) {
            return;
        }
        // now replaces the current URI and plays it; otherwise the item is queued as the next URI,
        // behind whatever is playing.
        if (now) {
            rendererCommand.setURINoPlay(speaker, clingMicItem.getURI());
            rendererCommand.commandPlay(speaker);
            Timber.d("run: Playing");
        } else {
            rendererCommand.setNextUriNoPlay(speaker, clingMicItem.getURI());
            Timber.d("setVolumeAndRenderControllersWithResume: Set Next!");
        }
        if (shouldWaitForStop) {
            // Status is refreshed once before polling, so a device that has already stopped ends
            // the loop without sleeping.
            rendererCommand.updateIntermediateStatus(speaker);
            // Polls every 50 ms with no limit of its own. How long play waits is bounded by the
            // get with TIMEOUT_TO_PLAY_SECONDS in playOnCoordinators, which cancels this poll on
            // its timeout, and by the hang timer.
            while (!speaker.getIntermediateState().getState().equals(IRendererState.State.STOP)) {
                Thread.sleep(50);
                rendererCommand.updateIntermediateStatus(speaker);
            }
        }
    }

    private Future setSpeakerVolumes(IUpnpDevice speaker, IRendererCommand rendererCommand, Volume volume)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The volume is cast to int before being sent.
        return rendererCommand.setVolume(speaker, (int) volume.getVolume());
    }

    private Volume getSpeakerVolume(Speaker speaker, Notification notification) {
        // Looks up the volume for this notification and speaker pair. Example: with no row and a
        // notification volume of 30, a row of 30 is inserted and read back.
        Volume speaker_notification_volume = Volume.fetchVolumeByNotificationAndSpeaker(notification.getId(), speaker.getId(), Database.getInstance(getApplicationContext()));
        if (speaker_notification_volume == null) {
            speaker_notification_volume = new Volume();
            speaker_notification_volume.setVolume(notification.getVolume()); //set the default volume!
            speaker_notification_volume.setSpeakerId(speaker.getId());
            speaker_notification_volume.setNotificationId(notification.getId());
            Volume.insertVolume(speaker_notification_volume, false, Database.getInstance(mContext));
            speaker_notification_volume = Volume.fetchVolumeByNotificationAndSpeaker(notification.getId(), speaker.getId(), Database.getInstance(getApplicationContext()));
        }
        return speaker_notification_volume;
    }

    /**
     * Callback given to setURIWithMetaNoPlay in resumePrevious; its onSuccess decides whether to
     * seek or play.
     */
    public interface OnSuccessListener {
        public void onSuccess();
    }
}
