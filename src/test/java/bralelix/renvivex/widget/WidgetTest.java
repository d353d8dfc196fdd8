/*
 * Robolectric tests for the home-screen widget built by NoticeAppWidgetProvider, driven only
 * through its rendered views. Each test clicks the footer or an icon, then waits until the footer
 * text, the stored setting and the MainService state have followed. setUp resets the app and takes
 * the shadow widget manager; tearDown stops every fake speaker server and clears the speaker
 * property, so no test inherits speakers from another. The helpers look the widget's views up
 * again on each call, because an update can replace them.
 */
package bralelix.renvivex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import bralelix.renvivex.AppRun;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.MainService;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.model.EnableObservable.SONOFYSTATE;
import bralelix.renvivex.stubs.SonosSpeakerServer;
import co.renvivex.bralelix.R;

/** The home-screen widget shows the service state, its footer toggles it, its icons open the dialog. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Every createWidget and getViewFor call goes through this shadow, which turns the
        // provider's RemoteViews into real views that can be clicked.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        SonosSpeakerServer.stopAll();
        // Tests point this property either at an unreachable address or at a started server, so it
        // is cleared for the next test.
        System.clearProperty(SonosSpeakerServer.SPEAKERS_PROPERTY);
    }

    @Test
    public void footerTurnsServiceOnAndOffAndIconsOpenTheBroadcastDialogOrTheMainScreen() throws Exception {
        // Each test uses an account name of its own.
        System.setProperty("renvivex.signin.account", "widget-toggle@example.com");
        AppRun.network(true);
        // A speaker address that does not answer: enabling stays searching.
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY, "http://127.0.0.1:1/xml/device_description.xml");
        AppRun.firstRunToMainScreen((activity, name) -> { });
        int id = widgets.createWidget(NoticeAppWidgetProvider.class, R.layout.appwidget);
        // A freshly created widget shows Disabled, since nothing has turned the service on yet.
        assertEquals(app.getString(R.string.Disabled), footer(id).getText().toString());

        // Off: an icon opens the main screen.
        icon(id, R.id.imv_speaker_list, "LIST");
        // While the service is off, the list icon leads to the main screen and not to the dialog.
        AppRun.nextActivity(MainActivity.class, 5000);

        footer(id).performClick();
        // With the speaker address unreachable, the first tap stops at Searching, and both the
        // stored setting and MainService.isEnabled show it.
        waitForFooter(id, R.string.Searching);
        assertTrue(Database.getInstance(app).getSetting().isEnabled());
        assertEquals(SONOFYSTATE.searching, MainService.isEnabled.getState());

        footer(id).performClick();
        waitForFooter(id, R.string.Disabled);
        assertFalse(Database.getInstance(app).getSetting().isEnabled());

        SonosSpeakerServer kitchen = new SonosSpeakerServer("Kitchen").start();
        // The property now names the running Kitchen server, so the next tap can find a speaker
        // and reach Enabled.
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY, SonosSpeakerServer.speakersProperty(kitchen));
        footer(id).performClick();
        waitForFooter(id, R.string.Enabled);

        // On: the text icon opens the broadcast dialog in text mode.
        icon(id, R.id.imv_tts, "TTS");
        // The dialog is opened by the WidgetActivity that icon() built, so the test polls for up
        // to 10 s.
        AppRun.waitFor("the broadcast dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Text mode shows as the broadcast text field being visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.editTextBroadcast).getVisibility());
        dialog.cancel();

        footer(id).performClick();
        waitForFooter(id, R.string.Disabled);
        assertEquals(SONOFYSTATE.disabled, MainService.isEnabled.getState());
        assertFalse(Database.getInstance(app).getSetting().isEnabled());
        // Turning the service off also empties the running service's device list.
        assertTrue(AppRun.service(MainService.class).getDevices().isEmpty());
    }

    @Test
    public void searchingBlinkKeepsTheWidgetsBodyAndFooterButton() throws Exception {
        System.setProperty("renvivex.signin.account", "widget-blink@example.com");
        AppRun.network(true);
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY, "http://127.0.0.1:1/xml/device_description.xml");
        AppRun.firstRunToMainScreen((activity, name) -> { });
        // As a home screen does, each full update builds the widget anew from its views.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(NoticeAppWidgetProvider.class, R.layout.appwidget);

        footer(id).performClick();
        waitForFooter(id, R.string.Searching);
        // Searching updates run for 1.5 s before the view is checked, and loading_text must still
        // be hidden after those rebuilds.
        Thread.sleep(1500);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.loading_text).getVisibility());
        footer(id).performClick();
        waitForFooter(id, R.string.Disabled);
    }

    @Test
    public void footerOpensTheMainScreenWithZeroBalanceOrOffWifi() throws Exception {
        System.setProperty("renvivex.signin.account", "widget-refused@example.com");
        AppRun.network(false);
        AppRun.firstRunToMainScreen((activity, name) -> { });
        int id = widgets.createWidget(NoticeAppWidgetProvider.class, R.layout.appwidget);

        footer(id).performClick();
        // With Wi-Fi off, the footer opens the main screen and the setting stays off.
        AppRun.nextActivity(MainActivity.class, 5000);
        assertFalse(Database.getInstance(app).getSetting().isEnabled());

        AppRun.network(true);
        // With the network back but a balance of 0, the footer again opens the main screen and
        // does not enable.
        PersistentStorage.storeRemainingBalance(0, app);
        footer(id).performClick();
        AppRun.nextActivity(MainActivity.class, 5000);
        assertFalse(Database.getInstance(app).getSetting().isEnabled());
    }

    private TextView footer(int id) {
        return widgets.getViewFor(id).findViewById(R.id.imv_footer);
    }

    /** Taps a widget icon and runs the WidgetActivity it opens with its action. */
    private void icon(int id, int viewId, String action) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        // A one-slot array lets the polling lambda hand the intent out.
        Intent[] started = new Intent[1];
        AppRun.waitFor("WidgetActivity", 5000,
                () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(WidgetActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(action, started[0].getAction());
        // Running WidgetActivity with the captured intent makes it act on the action, which is how
        // the dialog or the main screen gets opened.
        assertNotNull(Robolectric.buildActivity(WidgetActivity.class, started[0]).setup().get());
    }

    private void waitForFooter(int id, int text) {
        // Polls for up to 20 s; contentEquals compares the resource string with the CharSequence
        // the footer currently shows.
        AppRun.waitFor(app.getString(text), 20000,
                () -> app.getString(text).contentEquals(footer(id).getText()));
    }
}
