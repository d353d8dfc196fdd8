package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.evvizo.view.RendererDeviceFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Views.StatusFragment;
import bralelix.renvivex.model.EnableObservable.SONOFYSTATE;
import bralelix.renvivex.model.Speaker;
import bralelix.renvivex.stubs.SonosSpeakerServer;
import co.renvivex.bralelix.R;

/** The status panel turns the speaker service on and off; the speakers it finds. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

    /**
     * Supplies the running method's name for the per-test account.
     */
    @Rule
    public TestName name = new TestName();
    private SonosSpeakerServer kitchen;
    private SonosSpeakerServer living;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        // The backend keeps each account's on/off setting: one account per test.
        System.setProperty("renvivex.signin.account", name.getMethodName() + "@example.com");
        kitchen = new SonosSpeakerServer("Kitchen").start();
        living = new SonosSpeakerServer("Living Room").start();
        // Built with a second argument of true; every expected list holds only Kitchen and Living
        // Room, so this speaker must never be listed.
        SonosSpeakerServer satellite = new SonosSpeakerServer("Surround", true).start();
        // All three servers go into one property that tearDown clears, so speakers do not leak
        // into the next test.
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY,
                SonosSpeakerServer.speakersProperty(kitchen, satellite, living));
    }

    @After
    public void tearDown() {
        // App services are stopped before the speaker servers, so the service is not left talking
        // to servers that are gone.
        AppRun.stopServices();
        SonosSpeakerServer.stopAll();
        System.clearProperty(SonosSpeakerServer.SPEAKERS_PROPERTY);
    }

    @Test
    public void enablingListsTheVisibleSpeakersByRoomNameAndDisablingStops() throws Exception {
        // Wi-Fi is on; the panel refuses to enable off Wi-Fi, as the refusal test shows.
        AppRun.network(true);
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        MainService service = AppRun.service(MainService.class);
        // The first run must leave a tap-target prompt in the window.
        assertNotNull("first-run prompt", findPrompt(main.getWindow().getDecorView()));

        statusButton(main).performClick();
        // Discovery is asynchronous, so the test waits up to 20 s; rows are sorted, so discovery
        // order does not matter.
        AppRun.waitFor("the speaker list", 20000, () -> MainService.isEnabled.getState() == SONOFYSTATE.enabled
                && rows(main).equals(Arrays.asList("Kitchen", "Living Room")));
        assertEquals(2, service.getDevices().size());

        // A second tap disables: the list empties and the foreground notification goes.
        statusButton(main).performClick();
        AppRun.waitFor("disabled", 5000, () -> MainService.isEnabled.getState() == SONOFYSTATE.disabled
                && rows(main).isEmpty());
        // Moves the main looper's clock 3 s ahead so delayed tasks, such as the foreground
        // removal, run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.getDevices().isEmpty());

        // Enabling again (a new UPnP controller) fills the list again, with the notification up.
        statusButton(main).performClick();
        AppRun.waitFor("the speaker list again", 20000,
                () -> rows(main).equals(Arrays.asList("Kitchen", "Living Room")));
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Off and at once on again: the notification stays once the earlier removal comes due.
        statusButton(main).performClick();
        AppRun.waitFor("disabled again", 5000, () -> MainService.isEnabled.getState() == SONOFYSTATE.disabled);
        statusButton(main).performClick();
        AppRun.waitFor("on again", 5000, () -> MainService.isEnabled.getState() != SONOFYSTATE.disabled);
        // The removal queued by the off tap comes due now; the service must still be in the
        // foreground because it was re-enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void speakerSwitchedOffStaysOffAfterRestart() throws Exception {
        AppRun.network(true);
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        statusButton(main).performClick();
        AppRun.waitFor("the speaker list", 20000, () -> rows(main).size() == 2);

        ListView list = speakers(main).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if ("Kitchen".equals(String.valueOf(list.getItemAtPosition(i)))) {
                // Clicking the Kitchen row switches that speaker off; its row then carries the
                // upper-cased Disabled string in brackets after two spaces.
                list.performItemClick(null, i, i);
            }
        }
        String off = "Kitchen  (" + main.getString(R.string.Disabled).toUpperCase() + ")";
        assertTrue(rows(main).contains(off));

        // The process ends and the app starts again: the service re-enables and finds the speakers.
        AppRun.stopServices();
        // Together with stopping and restarting services and building a new MainActivity, this
        // stands for the process ending and starting again. Kitchen's off state must come back
        // from the database.
        AppRun.resetApp();
        AppRun.startAppServices();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.waitFor("the speaker list after the restart", 20000,
                () -> rows(again).equals(Arrays.asList(off, "Living Room")));
        assertFalse(Speaker.fetchSpeakerById(kitchen.getUid(), Database.getInstance(again)).isEnabled());
        assertTrue(Speaker.fetchSpeakerById(living.getUid(), Database.getInstance(again)).isEnabled());
    }

    @Test
    public void statusPanelRefusesWithZeroBalanceOrOffWifiAndSearchingTimesOut() throws Exception {
        // Cleared first so no speaker answers in the last step of this test.
        System.clearProperty(SonosSpeakerServer.SPEAKERS_PROPERTY);
        AppRun.network(false);
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });

        // Off Wi-Fi: the panel says so and nothing is searched.
        statusButton(main).performClick();
        AppRun.waitFor("the Wi-Fi message", 5000,
                () -> AppRun.findText(main.getWindow().getDecorView(), main.getString(R.string.must_be_on_wifi_snack)) != null);
        assertEquals(SONOFYSTATE.disabled, MainService.isEnabled.getState());

        // Zero balance: the panel offers billing instead of enabling.
        AppRun.network(true);
        // A zero stored balance makes the panel offer billing instead of enabling.
        PersistentStorage.storeRemainingBalance(0, main);
        statusButton(main).performClick();
        AppRun.waitFor("the billing offer", 5000,
                () -> AppRun.findText(main.getWindow().getDecorView(), main.getString(R.string.fill_up_balance)) != null);
        AppRun.findText(main.getWindow().getDecorView(), main.getString(R.string.fill_up_balance)).performClick();
        // The offer must open BillingActivity while the service stays disabled.
        assertNotNull(AppRun.nextActivity(bralelix.renvivex.billing.BillingActivity.class, 5000));
        assertEquals(SONOFYSTATE.disabled, MainService.isEnabled.getState());

        // No speaker answers: searching gives up after its two timeout periods.
        PersistentStorage.storeRemainingBalance(5, main);
        statusButton(main).performClick();
        AppRun.waitFor("searching", 5000, () -> MainService.isEnabled.getState() == SONOFYSTATE.searching);
        // 31 s of main-looper time covers both search timeout periods.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AppRun.waitFor("the search to time out", 5000, () -> MainService.isEnabled.getState() == SONOFYSTATE.disabled);
    }

    @Test
    public void closedMainScreenLeavesNoReceiverBehindAndNeedsNoServiceConnection() throws Exception {
        AppRun.firstRunToMainScreen((activity, name) -> { });
        // Counted before a second main screen runs its full lifecycle; the count must match after
        // destroy, so no receiver stays registered.
        int receivers = receivers("renvivex.bralelix.notificationsUpdated");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(receivers, receivers("renvivex.bralelix.notificationsUpdated"));

        // Closed before the speaker service answers its binds, as after a quick back press.
        Application app = RuntimeEnvironment.getApplication();
        // Binds to MainService never connect, and the fragment's static service reference is
        // cleared, so the next screen closes with no connection. The test passes if destroy does
        // not throw.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MainService.class));
        AppRun.setStatic(StatusFragment.class, "mainService", null);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }

    /** How many local receivers listen for the action. */
    private static int receivers(String action) throws Exception {
        // LocalBroadcastManager keeps a private map from action to its receiver list; no entry
        // means 0 receivers.
        java.lang.reflect.Field actions = androidx.localbroadcastmanager.content.LocalBroadcastManager.class
                .getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> listening = (List<?>) ((java.util.Map<?, ?>) actions.get(androidx.localbroadcastmanager.content
                .LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return listening == null ? 0 : listening.size();
    }

    private static View statusButton(Activity main) {
        StatusFragment status = (StatusFragment) ((MainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.StatusFragment);
        return status.getStatusObserver().getTextButton();
    }

    private static RendererDeviceFragment speakers(Activity main) {
        return (RendererDeviceFragment) ((MainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.RendererDeviceFragment);
    }

    /** The rows of the drawer's speaker list, sorted. */
    private static List<String> rows(Activity main) {
        // A fragment with no adapter yet gives an empty list.
        ListAdapter adapter = speakers(main).getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        // Sorting by natural order makes comparisons independent of the order rows were added.
        rows.sort(null);
        return rows;
    }

    /** The tap-target prompt MaterialTapTargetPrompt adds to the window. */
    private static View findPrompt(View view) {
        // The prompt is matched by class name, searched depth-first; the first match wins.
        if (view.getClass().getName().contains("PromptView")) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findPrompt(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
