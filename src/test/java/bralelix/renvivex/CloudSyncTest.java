/*
 * Robolectric tests of how local tone, balance and setting state lines up with the backend record.
 * The tone test seeds a purchase, an uploaded tone and a local row the backend does not serve,
 * then runs the first start. It waits until the table holds exactly the served free tones plus
 * those two, and checks that each downloaded file equals the backend blob. The other tests check
 * that a decrement and a setting change are pushed to the user's record, that decrement leaves
 * 1000 and 0 untouched, and that the cloud sync service starts only after the main looper has
 * idled for MyApplication.DELAY.
 */
package bralelix.renvivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.services.CloudSyncService;

/** Tone sync, balance and settings pushed to the backend record, the scheduled cloud sync. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * Filled with the account's email; the uploaded tone's stored file name is expected to be this
     * URL itself, not a downloaded file path.
     */
    private static final String UPLOAD_URL = "https://storage.googleapis.com/sample-bucket.example/user_tones/%s/Rain.mp3";

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
    }

    /**
     * Reads every tone row into a map keyed by name, so a later row with the same name replaces an
     * earlier one; try-with-resources closes the cursor.
     */
    private static Map<String, Tone> storedTones(Database db) {
        Map<String, Tone> tones = new HashMap<>();
        try (Cursor c = db.fetchAllTones()) {
            while (c.moveToNext()) {
                Tone tone = db.cursorToTone(c);
                tones.put(tone.getName(), tone);
            }
        }
        return tones;
    }

    @Test
    public void toneSyncAtServiceStartFillsTheTableAndDownloadsTheFiles() throws Exception {
        String email = "tones@example.com";
        System.setProperty("renvivex.signin.account", email);
        // The first paid tone is bought, and one uploaded tone is added, which gives the two tones
        // beyond the free ones in the expected count.
        JsonObject bought = AppRun.backend.paidTones().get(0);
        AppRun.backend.addPurchase(email, bought.get("id").getAsLong());
        AppRun.backend.addUserTone(email, "Rain", String.format(UPLOAD_URL, email));
        // a tone the backend no longer serves
        ContentValues stale = new ContentValues();
        // The row is inserted straight into the tones table, so only the sync can remove it.
        stale.put(Database.KEY_TONE_ID, 999999L);
        stale.put(Database.KEY_TONE_NAME, "Gone");
        stale.put(Database.KEY_TONE_FILEPATH, "/nowhere/gone.wav");
        Database.getInstance(RuntimeEnvironment.getApplication()).getmDb().insert(Database.DATABASE_TABLE_TONES, null, stale);

        AppRun.firstRunToMainScreen((activity, name) -> { });

        Database db = Database.getInstance(RuntimeEnvironment.getApplication());
        // Free tones plus the bought one plus Rain: with three free tones served, the table must
        // settle at five rows.
        int expected = AppRun.backend.freeTones().size() + 2;
        // The stale row goes and the uploaded one comes in the same sync, so the count alone can
        // match halfway through it.
        AppRun.waitFor("the synced tones", 20000, () -> {
            Map<String, Tone> stored = storedTones(db);
            return stored.size() == expected && stored.containsKey("Rain") && !stored.containsKey("Gone");
        });
        Map<String, Tone> tones = storedTones(db);
        assertFalse(tones.containsKey("Gone"));
        // Rain keeps its upload URL as its file name instead of a local path.
        assertEquals(String.format(UPLOAD_URL, email), tones.get("Rain").getFileName());
        for (JsonObject served : AppRun.backend.freeTones()) {
            assertDownloaded(tones.get(served.get("name").getAsString()), served);
        }
        assertDownloaded(tones.get(bought.get("name").getAsString()), bought);
    }

    private static void assertDownloaded(Tone tone, JsonObject served) throws Exception {
        // The file's name must match the served fileName, and its bytes must equal the blob stored
        // under the tone's blobKey.
        File file = new File(tone.getFileName());
        assertEquals(served.get("fileName").getAsString(), file.getName());
        assertArrayEquals(AppRun.backend.blob(served.get("blobKey").getAsString()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void balanceAndSettingChangesReachTheBackendRecord() throws Exception {
        System.setProperty("renvivex.signin.account", "balance@example.com");
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });

        // The decrement runs on its own thread, and waitFor polls until that thread has ended
        // before the balance is read.
        Thread announcement = new Thread(() -> PersistentStorage.decrementBalance(main));
        announcement.start();
        AppRun.waitFor("the decrement", 10000, () -> !announcement.isAlive());
        // One decrement of a new account's balance must give 24, both locally and in the backend
        // record.
        assertEquals(24, PersistentStorage.retrieveRemainingBalance(main));
        assertEquals(24, AppRun.backend.user("balance@example.com").get("remainingNotifications").getAsInt());

        Database db = Database.getInstance(main);
        Setting setting = db.getSetting();
        setting.setSafeWord("pineapple");
        // updateSetting returns true when the row is saved; the backend copy is then awaited.
        assertTrue(db.updateSetting(setting));
        AppRun.waitFor("the setting on the backend", 10000, () -> {
            JsonObject record = AppRun.backend.user("balance@example.com");
            return record.has("safeWord") && "pineapple".equals(record.get("safeWord").getAsString());
        });
    }

    @Test
    public void decrementLeavesUnlimitedAndEmptyBalancesAlone() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A stored 1000, the unlimited case in the test name, and 0 must both come back unchanged
        // after one decrement.
        for (int balance : new int[]{1000, 0}) {
            PersistentStorage.storeRemainingBalance(balance, app);
            PersistentStorage.decrementBalance(app);
            assertEquals(balance, PersistentStorage.retrieveRemainingBalance(app));
        }
    }

    @Test
    public void cloudSyncScheduledAtStartPushesTheRegistration() throws Exception {
        System.setProperty("renvivex.signin.account", "sync@example.com");
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        // a local change that nothing else pushes
        PersistentStorage.storeRemainingBalance(40, main);

        // Before the delay has passed, the sync service has not started.
        assertFalse(AppRun.hasService(CloudSyncService.class));

        // Advancing the main looper clock by DELAY runs the start that was scheduled at launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyApplication.DELAY));
        AppRun.waitFor("the registration pushed by CloudSyncService", 10000, () -> AppRun.hasService(CloudSyncService.class)
                && AppRun.backend.user("sync@example.com").get("remainingNotifications").getAsInt() == 40);
    }
}
