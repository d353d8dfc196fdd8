/*
 * Checks the app's handling of GCM push broadcasts under Robolectric. After a first run has synced
 * the tones, a tone deleted locally returns after a Sync push, and a Notification push posts a
 * notification whose tap opens MainActivity. push builds the broadcast the way the delivery intent
 * arrives, carrying the message type and an optional text.
 */
package bralelix.renvivex.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bralelix.renvivex.AppRun;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainActivity;

/** A GCM push message syncs the tones or posts a notification that opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void syncMessageSyncsTonesAndNotificationMessageOpensTheMainScreen() throws Exception {
        System.setProperty("renvivex.signin.account", "push@example.com");
        AppRun.firstRunToMainScreen((activity, name) -> { });
        Database db = Database.getInstance(app);
        // The first run's sync must have stored Call before it is deleted locally, so that the
        // push can be seen restoring it.
        AppRun.waitFor("the synced tones", 20000, () -> db.fetchToneByName("Call") != null);
        db.deleteTone(db.fetchToneByName("Call").getId());
        assertNull(db.fetchToneByName("Call"));

        push("Sync", null);
        AppRun.waitFor("the tone synced again", 20000, () -> db.fetchToneByName("Call") != null);

        push("Notification", "New tones in the store");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Polls the posted notifications, for up to 10 seconds, for one whose text equals the
        // pushed message.
        AppRun.waitFor("the notification", 10000, () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "New tones in the store".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification posted = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "New tones in the store".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .findFirst().get();
        // The notification's content intent must target MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A GCM message as Google's servers deliver it to the app. */
    private void push(String type, String message) {
        // The intent carries the receive action, the app's package as both target and category,
        // and the type extra that chooses Sync or Notification.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("type", type);
        // A Sync push carries no message extra.
        if (message != null) {
            intent.putExtra("message", message);
        }
        app.sendBroadcast(intent);
    }
}
