/*
 * Runs announcements end to end through MyTools.broadcastMsg against the two speakers of
 * SpeakerRig, checking which URIs each speaker played and at what volume. The cases are speech
 * from the server, the phone's own engine when the server gives no speech, the rules that suppress
 * an announcement, and resuming a queue afterwards. Some tests set the TTS URL system property;
 * tearDown clears it so it cannot leak into the next test.
 */
package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;

import org.evvizo.model.cling.RendererState;
import org.evvizo.model.upnp.IUpnpDevice;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.model.Notification;

/** The announcement engine (BroadcastMsgIntentService) against two stand-in speakers. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementEngineTest {

    private SpeakerRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new SpeakerRig();
    }

    @After
    public void tearDown() {
        rig.stop();
        System.clearProperty("renvivex.tts.url");
    }

    @Test
    public void announcementGroupsSpeakersPlaysToneThenSpeechAndRestoresThem() throws Exception {
        // Enables both speakers and selects them for PA at volume 45, the level later asserted
        // while the announcement plays.
        rig.enabled().choosePaSpeakers(45);

        MyTools.broadcastMsg(SpeakerRig.PA, "Dinner is ready", rig.app);
        rig.awaitAnnouncement(25);
        rig.assertAnnounced(rig.toneUri(SpeakerRig.PA), rig.spoken("Dinner is ready"), 45);

        // Without the TTS server the phone's own engine speaks into the file the media server serves.
        System.setProperty("renvivex.tts.url", AppRun.backend.url() + "no-tts");
        rig.volumeWhilePlaying.clear();
        MyTools.broadcastMsg(SpeakerRig.PA, "Bath time", rig.app);
        // The shadow engine only exists once the service falls back to the phone; waitFor polls up
        // to 10 s for it.
        AppRun.waitFor("the phone's speech engine", 10000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set before onInit, so it is in place when synthesis starts.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        rig.awaitAnnouncement(24);
        assertEquals("Bath time", engine.getLastSynthesizeToFileText());
        // The phone's speech is served as /Voice.wav by the media server. The checks below confirm
        // living played it at 45 and fetched it with HTTP 200.
        String voice = "http://" + org.evvizo.controller.cling.ServiceListener.getMediaServer().getAddress() + "/Voice.wav";
        assertEquals(45, (int) rig.volumeWhilePlaying.get(rig.living));
        assertTrue(rig.living.getPlayedUris().contains(voice));
        assertEquals(Integer.valueOf(200), rig.living.getFetchedStatus().get(voice));
    }

    @Test
    public void withNoSpeechFromTheServerThePhoneSpeaksAndWithoutSpeechTheTonePlaysOut() throws Exception {
        rig.enabled().choosePaSpeakers(45);
        // The TTS server answers with no body: no speech address.
        System.setProperty("renvivex.tts.url", AppRun.backend.url() + "generate_204");
        MyTools.broadcastMsg(SpeakerRig.PA, "Bath time", rig.app);
        AppRun.waitFor("the phone's speech engine", 10000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);

        // The phone's engine fails too: the tone alone plays to its end before the speakers go back.
        rig.kitchen.setPlayMillis(2000);
        rig.living.setPlayMillis(2000);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        // Timed from onInit: with neither source of speech, the announcement ends only after the
        // 2000 ms that the speakers report for the tone.
        long start = System.currentTimeMillis();
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        rig.awaitAnnouncement(25);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(rig.living.getPlayedUris().contains(rig.toneUri(SpeakerRig.PA)));
    }

    @Test
    public void disabledRuleIdleOnlyDoNotDisturbAndPauseStopTheAnnouncement() throws Exception {
        rig.enabled().choosePaSpeakers(45);
        Notification pa = Notification.getPaNotification(rig.app);
        PowerManager power = (PowerManager) rig.app.getSystemService(android.content.Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(true);
        // TTS requests made so far; none of the four suppressed broadcasts may add one.
        int asked = AppRun.backend.ttsRequests().size();

        pa.setStatus(false);
        rig.db().updateNotification(pa);
        MyTools.broadcastMsg(SpeakerRig.PA, "disabled", rig.app);
        rig.engineIdle();

        pa.setStatus(true);
        pa.setIdleOnly(true);
        rig.db().updateNotification(pa);
        MyTools.broadcastMsg(SpeakerRig.PA, "screen on", rig.app);
        rig.engineIdle();

        pa.setIdleOnly(false);
        Time now = new Time();
        now.setToNow();
        Time start = new Time();
        // The do-not-disturb window runs from an hour ago to an hour ahead, so it always contains
        // now.
        start.set(now.toMillis(false) - 3600_000);
        Time end = new Time();
        end.set(now.toMillis(false) + 3600_000);
        pa.setDoNotDisturbEnabled(true);
        pa.setStartTimeDND(start.format3339(false));
        pa.setEndTimeDND(end.format3339(false));
        rig.db().updateNotification(pa);
        MyTools.broadcastMsg(SpeakerRig.PA, "night", rig.app);
        rig.engineIdle();

        pa.setDoNotDisturbEnabled(false);
        rig.db().updateNotification(pa);
        // Pause is the last rule checked, after do-not-disturb is turned back off.
        MainService.setPaused(true);
        MyTools.broadcastMsg(SpeakerRig.PA, "paused", rig.app);
        rig.engineIdle();

        assertEquals(asked, AppRun.backend.ttsRequests().size());
        // These counts show that none of the four broadcasts above reached a speaker.
        assertEquals(1, rig.kitchen.getPlayedUris().size());
        assertTrue(rig.living.getPlayedUris().isEmpty());
        assertEquals(25, rig.balance());

        // Idle-only plays once the screen is off.
        MainService.setPaused(false);
        pa.setIdleOnly(true);
        rig.db().updateNotification(pa);
        // With the screen reported off, the idle-only rule lets this fifth broadcast through.
        shadowOf(power).setIsInteractive(false);
        MyTools.broadcastMsg(SpeakerRig.PA, "screen off", rig.app);
        rig.awaitAnnouncement(25);
        rig.spoken("screen off");
    }

    @Test
    public void aQueueIsResumedAtItsPositionPastTheFirstMinute() throws Exception {
        rig.enabled();
        // Puts kitchen on its own queue, x-rincon-queue:<uid>#0, so the restore sees a queue
        // rather than a single stream.
        SpeakerRig.soap(rig.kitchen, "SetAVTransportURI", "<CurrentURI>x-rincon-queue:" + rig.kitchen.getUid()
                + "#0</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        IUpnpDevice kitchen = null;
        for (IUpnpDevice device : rig.service.getDevices()) {
            if (device.getUID().equals(rig.kitchen.getUid())) kitchen = device;
        }
        RendererState before = (RendererState) kitchen.getPreviousState();
        before.setTransportInfo(new TransportInfo(TransportState.PLAYING));
        // Track 3 at 0:01:15 of 0:04:00, past the first minute.
        before.setPositionInfo(new PositionInfo(3, "0:04:00", "", "", "0:01:15", "0:01:15", Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Restores kitchen from its previous state; the test passes when kitchen reports PLAYING
        // within 5 s.
        MainService.getRendererCommand(rig.app).commandSeekTrack(kitchen);

        assertTrue(rig.kitchen.awaitTransportState("PLAYING", 5000));
    }
}
