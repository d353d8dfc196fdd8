/*
 * Drives the app from a first run to the announcement that uses up a one-credit balance. The test
 * seeds the backend with a user who has one notification left and a single speaker, signs in as
 * that user, chooses a voice, turns the service on from the status panel and sends a typed message
 * through the widget's broadcast dialog. It then waits until the local balance is zero and the
 * service is disabled. Finally it checks the voice sent with the last TTS request, the stored
 * setting, the zero-balance notification's billing target and the backend record.
 */
package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Views.StatusFragment;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.model.EnableObservable.SONOFYSTATE;
import bralelix.renvivex.stubs.SonosSpeakerServer;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;
import bralelix.renvivex.widget.WidgetActivity;
import co.renvivex.bralelix.R;

/** The announcement that spends the last credit turns the service off and points to billing. */
@RunWith(RobolectricTestRunner.class)
public class BalanceWatcherTest {

    /**
     * Set in setUp after resetApp, so each test reads the application Robolectric built for it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts the local servers and resets the app before taking the application, so
        // every test begins from a first run.
        AppRun.startServers();
        AppRun.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Speaker servers a test started are stopped and the speaker property is cleared, so the
        // next test in the same JVM does not find them.
        SonosSpeakerServer.stopAll();
        System.clearProperty(SonosSpeakerServer.SPEAKERS_PROPERTY);
    }

    @Test
    public void lastCreditSpentTurnsTheServiceOffAndTheNotificationLeadsToBilling() throws Exception {
        // With remainingNotifications at 1, the first announcement that is charged spends the last
        // credit.
        JsonObject known = new JsonObject();
        known.addProperty("emailAddress", "lastcredit@example.com");
        known.addProperty("remainingNotifications", 1);
        AppRun.backend.putUser(known);
        // The sign-in flow picks this account, so the app works against the record just stored.
        System.setProperty("renvivex.signin.account", "lastcredit@example.com");
        SonosSpeakerServer kitchen = new SonosSpeakerServer("Kitchen").start();
        kitchen.setPlayMillis(300);
        // Only the kitchen speaker is listed for the app.
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY, SonosSpeakerServer.speakersProperty(kitchen));
        AppRun.network(true);
        // The screenshot callback does nothing here.
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        // The voice chosen in the drawer's voice settings.
        VoiceSettingsSharedPrefs.getInstance(app).saveGender("man");
        // The test expects 2.2 back in the TTS request, compared within 0.001.
        VoiceSettingsSharedPrefs.getInstance(app).saveRate(2.2);

        // The status panel's text button is the switch that turns the service on, and the test
        // waits until the shared state reports enabled.
        StatusFragment status = (StatusFragment) main.getSupportFragmentManager().findFragmentById(R.id.StatusFragment);
        status.getStatusObserver().getTextButton().performClick();
        AppRun.waitFor("enabled", 20000, () -> MainService.isEnabled.getState() == SONOFYSTATE.enabled);

        // A typed announcement from the widget's text icon.
        Robolectric.buildActivity(WidgetActivity.class, new Intent(app, WidgetActivity.class).setAction("TTS")).setup();
        // The dialog is polled until its send button is shown, because it is not taken for granted
        // to be up as soon as setup returns.
        AppRun.waitFor("the broadcast dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sendBroadcastButton) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sendBroadcastButton).isShown());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextBroadcast)).setText("Dinner is ready");
        dialog.findViewById(R.id.sendBroadcastButton).performClick();

        // Both conditions are awaited together: a zero balance alone does not show that the
        // service has been switched off.
        AppRun.waitFor("the last credit spent", 30000, () -> PersistentStorage.retrieveRemainingBalance(app) == 0
                && MainService.isEnabled.getState() == SONOFYSTATE.disabled);
        // Only the latest TTS request is checked, which is the one for the typed announcement.
        List<JsonObject> tts = AppRun.backend.ttsRequests();
        JsonObject spoken = tts.get(tts.size() - 1);
        assertEquals("man", spoken.get("gender").getAsString());
        assertEquals(2.2, spoken.get("rate").getAsDouble(), 0.001);
        // Besides the in-memory state, the stored setting must also record the service as off.
        assertFalse(Database.getInstance(app).getSetting().isEnabled());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String zero = app.getString(R.string.balance_is_zero_message);
        // Notifications are matched by their text; contentEquals compares the String with the
        // CharSequence extra, and a notification with no text does not match.
        AppRun.waitFor("the zero-balance notification", 5000, () -> shadowOf(notifications).getAllNotifications()
                .stream().anyMatch(n -> zero.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification notification = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> zero.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))).findFirst().get();
        // The content intent's saved intent must name BillingActivity, so tapping the notification
        // leads to billing.
        assertEquals(BillingActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The backend's copy of the balance is awaited on its own, after the local checks.
        AppRun.waitFor("the backend balance", 10000,
                () -> AppRun.backend.user("lastcredit@example.com").get("remainingNotifications").getAsInt() == 0);
    }
}
