/*
 * Runs the app's enable-state logic through a reboot and Wi-Fi changes under Robolectric, reading
 * MainService.isEnabled to see the service search, enable or disable. Each test signs in on a
 * first run with a speaker that either answers or does not. reboot then stores the service as on,
 * stops the services, resets the app, clears earlier network callbacks and jobs, sets the network
 * and sends the boot broadcast. wifiListener waits for the single network callback the app arms
 * and returns it, so the test can fire it as the system would when Wi-Fi arrives. Jobs scheduled
 * after a failed search are read back from JobScheduler.
 */
package bralelix.renvivex.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import bralelix.renvivex.AppRun;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.MainService;
import bralelix.renvivex.Views.StatusFragment;
import bralelix.renvivex.model.EnableObservable.SONOFYSTATE;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.services.ConnectivityAutoEnableService;
import bralelix.renvivex.stubs.SonosSpeakerServer;
import co.renvivex.bralelix.R;

/** After a reboot or a network change the service restarts or re-enables itself. */
@RunWith(RobolectricTestRunner.class)
public class BootAndConnectivityTest {

    /**
     * A device description address on port 1 of the loopback interface, where no
     * SonosSpeakerServer is started, so a search there finds no speaker.
     */
    private static final String NO_SPEAKER = "http://127.0.0.1:1/xml/device_description.xml";
    private Application app;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        app = RuntimeEnvironment.getApplication();
        connectivity = app.getSystemService(ConnectivityManager.class);
    }

    @After
    public void tearDown() {
        // Stops every speaker server and drops the property, so the next test chooses its speakers
        // afresh.
        SonosSpeakerServer.stopAll();
        System.clearProperty(SonosSpeakerServer.SPEAKERS_PROPERTY);
    }

    @Test
    public void bootOffWifiWaitsForWifiAndWifiComingAndGoingTurnsTheServiceOnAndOff() throws Exception {
        System.setProperty("renvivex.signin.account", "boot-off-wifi@example.com");
        speaker(true);
        AppRun.network(true);
        AppRun.firstRunToMainScreen((activity, name) -> { });
        reboot(false);
        // After booting on mobile data, the app is left waiting on a Wi-Fi network callback.
        PendingIntent wifiListener = wifiListener();

        AppRun.network(true);
        // Turning Wi-Fi on and then sending the callback's pending intent plays the system's
        // notice that Wi-Fi is back.
        wifiListener.send();
        waitForState(SONOFYSTATE.enabled);

        // Wi-Fi lost: the receiver the service registered turns it off, not as the user's choice.
        AppRun.network(false);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitForState(SONOFYSTATE.disabled);
        // The stored setting stays enabled, which is what separates this loss of Wi-Fi from the
        // user turning the service off.
        assertTrue(Database.getInstance(app).getSetting().isEnabled());

        AppRun.network(true);
        // This is a fresh lookup: after the loss the app has armed a callback again, and exactly
        // one must exist.
        wifiListener().send();
        waitForState(SONOFYSTATE.enabled);
    }

    @Test
    public void bootOnWifiStartsTheServiceAndAFailedSearchSchedulesTheJobThatReEnablesIt() throws Exception {
        System.setProperty("renvivex.signin.account", "boot-on-wifi@example.com");
        speaker(false);
        AppRun.network(true);
        AppRun.firstRunToMainScreen((activity, name) -> { });
        // Booting on Wi-Fi starts the service, and it searches the address where no speaker
        // answers.
        reboot(true);
        waitForState(SONOFYSTATE.searching);

        // Advancing the clock by 31 seconds lets the failed search give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitForState(SONOFYSTATE.disabled);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(1, jobs.getAllPendingJobs().size());
        // The one pending job waits at least five minutes, 5 × 60000 = 300000 ms, before it may
        // run.
        assertEquals(5 * 60000, jobs.getAllPendingJobs().get(0).getMinLatencyMillis());

        speaker(true);
        // The job service is created and started by hand with null parameters, in place of the
        // scheduler running it. With a speaker now answering, it re-enables the service and leaves
        // no job pending.
        ConnectivityAutoEnableService job = Robolectric.buildService(ConnectivityAutoEnableService.class).create().get();
        assertTrue(job.onStartJob(null));
        waitForState(SONOFYSTATE.enabled);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void wifiLostAfterTheUserTurnedTheServiceOffArmsNothing() throws Exception {
        System.setProperty("renvivex.signin.account", "user-off@example.com");
        speaker(true);
        AppRun.network(true);
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        // The status fragment's text button toggles the service: the first click turns it on, and
        // the second turns it off as the user's choice.
        View status = ((StatusFragment) main.getSupportFragmentManager().findFragmentById(R.id.StatusFragment))
                .getStatusObserver().getTextButton();
        status.performClick();
        waitForState(SONOFYSTATE.enabled);
        status.performClick();
        waitForState(SONOFYSTATE.disabled);

        AppRun.network(false);
        // Four minutes pass with Wi-Fi gone, and in that time neither a network callback nor a job
        // may have been armed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(shadowOf(connectivity).getNetworkCallbackPendingIntents().isEmpty());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    /** A speaker that answers, or an address where none does. */
    private static void speaker(boolean answering) throws Exception {
        // An answering speaker is a server named Kitchen, started now, whose address is written to
        // the speakers property.
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY, answering
                ? SonosSpeakerServer.speakersProperty(new SonosSpeakerServer("Kitchen").start()) : NO_SPEAKER);
    }

    /**
     * The service was on when the phone went down; the process ends, and the phone boots on
     * Wi-Fi or on mobile data.
     */
    private void reboot(boolean wifi) throws Exception {
        // The enabled setting is saved before the services stop, as on a phone that went down with
        // the service on.
        Setting setting = Database.getInstance(app).getSetting();
        setting.setEnabled(true);
        Database.getInstance(app).updateSetting(setting);
        AppRun.waitFor("the services' pending starts", 1000, () -> true);
        AppRun.stopServices();
        AppRun.resetApp();
        // A copy of the callback set is iterated, so unregistering does not change the collection
        // under the loop.
        for (PendingIntent listener : new ArrayList<>(shadowOf(connectivity).getNetworkCallbackPendingIntents())) {
            connectivity.unregisterNetworkCallback(listener);
        }
        // Clearing earlier callbacks and jobs means that whatever is pending afterwards was armed
        // by the boot broadcast.
        app.getSystemService(JobScheduler.class).cancelAll();
        AppRun.network(wifi);
        // The network is set before the broadcast, so the boot handling sees Wi-Fi or mobile data
        // as the test chose.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** The Wi-Fi network callback the app registered, once it is there. */
    private PendingIntent wifiListener() {
        AppRun.waitFor("the Wi-Fi listener", 10000,
                () -> !shadowOf(connectivity).getNetworkCallbackPendingIntents().isEmpty());
        Set<PendingIntent> listeners = shadowOf(connectivity).getNetworkCallbackPendingIntents();
        // Exactly one callback must be armed, and its saved intent must name an explicit
        // component.
        assertEquals(1, listeners.size());
        PendingIntent listener = listeners.iterator().next();
        assertNotNull(shadowOf(listener).getSavedIntent().getComponent());
        return listener;
    }

    private static void waitForState(SONOFYSTATE state) {
        // isEnabled is static and null until the service has set it up, so it is null-checked on
        // each poll, for up to 20 seconds.
        AppRun.waitFor(state.toString(), 20000, () -> MainService.isEnabled != null
                && MainService.isEnabled.getState() == state);
    }
}
