package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import co.renvivex.bralelix.R;

/** First run, returning user and a known account, from SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
    }

    @Test
    public void firstRunEndsOnMainScreenWithNewRecordAndStartingBalance() throws Exception {
        // A fresh address has no backend record yet, so sign-in must create one with the starting
        // balance of 25.
        System.setProperty("renvivex.signin.account", "first@example.com");
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });

        assertEquals(25, PersistentStorage.retrieveRemainingBalance(main));
        JsonObject record = AppRun.backend.user("first@example.com");
        assertNotNull(record);
        assertEquals(25, record.get("remainingNotifications").getAsInt());
        // The counter may update after the main screen appears, so its text is polled for up to
        // 5000 ms instead of read once.
        AppRun.waitFor("the balance counter", 5000, () -> "25".contentEquals(
                ((android.widget.TextView) main.findViewById(R.id.toolbar_text_remaining_broadcasts)).getText()));

        // Returning user: the stored setting and the last account skip straight to the main screen.
        AppRun.resetApp();
        // Only the splash is built; the main screen is awaited, because it must be reached by the
        // splash itself.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(AppRun.nextActivity(MainActivity.class, 20000));
    }

    @Test
    public void anUncaughtErrorOtherThanTheDatabasesGoesOnToTheHandlerBefore() throws Exception {
        // Saved so the finally block restores it and later tests keep the original handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
            // Running onCreate again lets the application install its handler over the recording
            // one set just above.
            RuntimeEnvironment.getApplication().onCreate();
            Thread failing = new Thread(() -> {
                throw new NullPointerException();
            });
            failing.start();
            // The handler runs on the failing thread before it ends, so after join the list is
            // complete; exactly 1 entry shows the error was passed on once.
            failing.join();
            assertEquals(1, seen.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void knownAccountGetsItsStoredBalanceBack() throws Exception {
        JsonObject known = new JsonObject();
        known.addProperty("emailAddress", "known@example.com");
        known.addProperty("remainingNotifications", 7);
        // The account exists with 7 before sign-in, so the expected balance is 7, not the starting
        // 25.
        AppRun.backend.putUser(known);
        System.setProperty("renvivex.signin.account", "known@example.com");

        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });

        assertEquals(7, PersistentStorage.retrieveRemainingBalance(main));
    }

    @Test
    public void signedInSplashScreenClosesWithItsProgressDialog() throws Exception {
        System.setProperty("renvivex.signin.account", "closes@example.com");
        AppRun.firstRunToMainScreen((activity, name) -> { });

        int splashDialogs = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            // A dialog's context can be a wrapper around the activity, so the chain is unwrapped
            // until a SplashActivity or a non-wrapper is reached.
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof SplashActivity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (owner instanceof SplashActivity) {
                splashDialogs++;
                assertTrue("back must not return to the signing-in dialog", ((SplashActivity) owner).isFinishing());
            }
        }
        // Guards against a vacuous pass: with no splash dialog the loop above checks nothing.
        assertTrue(splashDialogs > 0);
    }
}
