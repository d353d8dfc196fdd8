package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.services.BroadcastMsgIntentService;
import bralelix.renvivex.stubs.SonosSpeakerServer;

/**
 * The announcement tests' setting: the app signed in on Wi-Fi with two stand-in speakers (Kitchen
 * playing a radio stream at volume 33, Living Room idle at 20), the service enabled, and what an
 * announcement did to the speakers while it played.
 */
final class SpeakerRig {
    static final String RADIO = "x-rincon-mp3radio://radio.example/jazz";
    static final String PA = "co.renvivex.bralelix.PA";

    final Application app = RuntimeEnvironment.getApplication();
    final SonosSpeakerServer kitchen;
    final SonosSpeakerServer living;
    MainActivity main;
    MainService service;
    /** Each speaker's volume while the announcement played (the last value seen). */
    final Map<SonosSpeakerServer, Integer> volumeWhilePlaying = new java.util.concurrent.ConcurrentHashMap<>();

    SpeakerRig() throws Exception {
        System.setProperty("renvivex.speaker.playMillis", "400");
        AppRun.startServers();
        System.setProperty("renvivex.signin.account", "rig" + System.nanoTime() + "@example.com");
        AppRun.resetApp();
        kitchen = new SonosSpeakerServer("Kitchen").start();
        living = new SonosSpeakerServer("Living Room").start();
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY, SonosSpeakerServer.speakersProperty(kitchen, living));
        AppRun.network(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.RECORD_AUDIO);
    }

    /** First run to the main screen, then the status panel turns the speakers on. */
    SpeakerRig enabled() throws Exception {
        main = AppRun.firstRunToMainScreen((activity, name) -> { });
        service = AppRun.service(MainService.class);
        if (MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.disabled) {
            ((bralelix.renvivex.Views.StatusFragment) main.getSupportFragmentManager()
                    .findFragmentById(co.renvivex.bralelix.R.id.StatusFragment)).getStatusObserver().getTextButton().performClick();
        }
        AppRun.waitFor("the speakers", 20000, () -> MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled
                && service.getDevices().size() == 2);
        kitchen.setVolume(33);
        kitchen.setPlayMillis(600000);
        soap(kitchen, "SetAVTransportURI", "<CurrentURI>" + RADIO + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        soap(kitchen, "Play", "<Speed>1</Speed>");
        kitchen.setPlayMillis(400);
        return this;
    }

    void stop() {
        SonosSpeakerServer.stopAll();
        System.clearProperty(SonosSpeakerServer.SPEAKERS_PROPERTY);
        System.clearProperty("renvivex.speaker.playMillis");
    }

    Database db() {
        return Database.getInstance(app);
    }

    int balance() {
        return PersistentStorage.retrieveRemainingBalance(app);
    }

    /**
     * Waits until an announcement has run: one broadcast taken from the balance (and the backend
     * told), noting each speaker's volume while the group played.
     */
    void awaitAnnouncement(int balanceBefore) {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        Thread sampler = new Thread(() -> {
            while (!done.get()) {
                for (SonosSpeakerServer speaker : new SonosSpeakerServer[]{kitchen, living}) {
                    if ("PLAYING".equals(speaker.getTransportState()) && !RADIO.equals(speaker.getCurrentUri())) {
                        volumeWhilePlaying.put(speaker, speaker.getVolume());
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        sampler.start();
        try {
            AppRun.waitFor("the announcement", 30000, () -> {
                JsonObject record = AppRun.backend.user(System.getProperty("renvivex.signin.account"));
                return balance() == balanceBefore - 1 && record != null
                        && record.get("remainingNotifications").getAsInt() == balanceBefore - 1;
            });
        } finally {
            done.set(true);
        }
        engineIdle();
    }

    /** Delivers started services and waits until the announcement engine's worker is idle. */
    void engineIdle() {
        AppRun.waitFor("delivery to the engine", 5000, () -> shadowOf(app).peekNextStartedService() == null);
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(AppRun.service(BroadcastMsgIntentService.class))).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URL the TTS stand-in answered for the last text, after checking the text. */
    String spoken(String text) {
        List<JsonObject> requests = AppRun.backend.ttsRequests();
        assertTrue("no speech was asked for", !requests.isEmpty());
        JsonObject last = requests.get(requests.size() - 1);
        assertEquals(text, last.get("text").getAsString());
        return last.get("url").getAsString();
    }

    /**
     * Both speakers played the tone then the voice (if any) as one group at the given volume, then got
     * back their volumes, their own groups and what was playing.
     */
    void assertAnnounced(String toneUri, String voiceUri, int volume) {
        for (SonosSpeakerServer speaker : new SonosSpeakerServer[]{kitchen, living}) {
            List<String> played = speaker.getPlayedUris();
            int tone = played.indexOf(toneUri);
            assertTrue(speaker + " played " + played, tone >= 0 && (voiceUri == null || played.indexOf(voiceUri) > tone));
            assertEquals(speaker + " volume", Integer.valueOf(volume), volumeWhilePlaying.get(speaker));
            assertEquals(speaker.getUid(), speaker.getCoordinatorUid());
        }
        assertEquals(33, kitchen.getVolume());
        assertEquals(20, living.getVolume());
        assertEquals(RADIO, kitchen.getCurrentUri());
        assertEquals(2, kitchen.getPlayedUris().stream().filter(RADIO::equals).count());
        if (toneUri.startsWith("http://127.0.0.1")) {
            AppRun.waitFor("the tone fetched", 5000, () -> Integer.valueOf(200).equals(kitchen.getFetchedStatus().get(toneUri))
                    || Integer.valueOf(200).equals(living.getFetchedStatus().get(toneUri)));
        }
    }

    /** The address the local media server gives the tone of a rule. */
    String toneUri(String pkgName) {
        bralelix.renvivex.model.Notification rule = db().fetchNotificationByPkgName(pkgName);
        String fileName = db().getToneById(rule.getToneId()).getFileName();
        return "http://" + org.evvizo.controller.cling.ServiceListener.getMediaServer().getAddress() + "/"
                + rule.getToneId() + fileName.substring(fileName.lastIndexOf('.'));
    }

    /** Chooses both speakers for the PA rule and sets its volume, as the broadcast list and slider do. */
    void choosePaSpeakers(int volume) {
        bralelix.renvivex.model.Notification pa = bralelix.renvivex.model.Notification.getPaNotification(app);
        pa.setVolume(volume);
        db().updateNotification(pa);
        for (SonosSpeakerServer speaker : new SonosSpeakerServer[]{kitchen, living}) {
            bralelix.renvivex.model.Volume row = bralelix.renvivex.model.Volume.fetchVolumeByNotificationAndSpeaker(
                    pa.getId(), speaker.getUid(), db());
            if (row == null) {
                row = new bralelix.renvivex.model.Volume();
                row.setNotificationId(pa.getId());
                row.setSpeakerId(speaker.getUid());
            }
            row.setVolume(volume);
            bralelix.renvivex.model.Volume.insertVolume(row, true, db());
        }
    }

    /** One AVTransport action on a speaker, as another controller would send it. */
    static void soap(SonosSpeakerServer speaker, String action, String args) throws IOException {
        String type = "urn:schemas-upnp-org:service:AVTransport:1";
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + ">"
                + "</s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(speaker.baseUrl() + "/MediaRenderer/AVTransport/Control").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(action, 200, connection.getResponseCode());
        connection.disconnect();
    }
}
