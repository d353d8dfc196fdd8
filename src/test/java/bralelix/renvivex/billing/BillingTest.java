/*
 * Robolectric tests of the billing screen, with purchases reported by StandInStore. They cover the
 * shown prices and balance, crediting of paid, repeated and unlimited purchases, and the
 * family-member dialog. open signs an account in to the main screen, then builds BillingActivity
 * from the intent the main screen starts. buy queues a purchase, taps a button and waits for the
 * progress dialog to close. field reads the account's backend record, so each test checks local
 * storage, the backend and the screen.
 */
package bralelix.renvivex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.StandInStore;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import bralelix.renvivex.AppRun;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;
import co.renvivex.bralelix.R;

/** The billing screen, purchases reported by the billing stand-in, the family dialog. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private String email;
    private BillingActivity billing;
    private ActivityController<BillingActivity> opened;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        // Clears any purchase queued by an earlier test, so each buy only reports what this test
        // sets.
        StandInStore.reset();
    }

    /** Leaves the screen, so it stops observing the balance. */
    @After
    public void tearDown() {
        // Null when a test failed before open, so there is no screen to close.
        if (opened != null) {
            opened.pause().stop().destroy();
        }
    }

    @Test
    public void screenShowsPricesAndBalance() throws Exception {
        open("prices@example.com");

        // Each price is polled for up to 5 s, as prices can appear later than the screen.
        for (String price : Arrays.asList("$1.99", "$4.99", "$9.99", "$14.99")) {
            AppRun.waitFor("the price " + price, 5000, () -> AppRun.findText(billing.getWindow().getDecorView(), price) != null);
        }
        assertEquals(billing.getString(R.string.broadcasts_remaining, 25), balanceText());
    }

    @Test
    public void testMadePurchaseCreditsFiftyAndUpdatesTheBackend() throws Exception {
        open("fifty@example.com");

        // No purchase is queued, so the flow ends unpaid and the starting 25 stays.
        buy(R.id.button_alacarte_buy, null, null);
        assertEquals("an unpaid flow credits nothing", 25, PersistentStorage.retrieveRemainingBalance(billing));

        // A fill_up_50 purchase adds 50: 25 + 50 gives the 75 checked next.
        buy(R.id.button_alacarte_buy, "fill_up_50", "token-50");

        assertEquals(75, PersistentStorage.retrieveRemainingBalance(billing));
        AppRun.waitFor("the backend record", 10000, () -> "token-50".equals(field("purchaseToken"))
                && "75".equals(field("remainingNotifications")));
        AppRun.waitFor("the balance text", 5000, () -> billing.getString(R.string.broadcasts_remaining, 75).equals(balanceText()));

        // Reporting the same token again must not credit a second time.
        buy(R.id.button_alacarte_buy, "fill_up_50", "token-50");
        assertEquals("a handled token is credited once", 75, PersistentStorage.retrieveRemainingBalance(billing));
        // The purchase reported again was left unconsumed, so the store now answers "already owned".
        buy(R.id.button_alacarte_buy, "fill_up_50", "token-b");
        assertEquals("an already-owned answer credits nothing", 75, PersistentStorage.retrieveRemainingBalance(billing));

        // The unlimited purchase sets the balance to 10000 and marks the setting as an unlimited
        // member.
        buy(R.id.button_unlimited_all_buy, "unlimited_everything", "token-d");
        assertEquals(10000, PersistentStorage.retrieveRemainingBalance(billing));
        assertTrue(Database.getInstance(billing).getSetting().isUnlimitedMember());
        AppRun.waitFor("the unlimited backend record", 10000, () -> "true".equals(field("unlimitedMember"))
                && "10000".equals(field("remainingNotifications")) && "token-d".equals(field("purchaseToken")));
        AppRun.waitFor("the buy cards to hide", 5000,
                () -> billing.findViewById(R.id.cardView_alacarte).getVisibility() == View.GONE);
    }

    @Test
    public void familyDialogSavesAndRegistersMembers() throws Exception {
        open("head@example.com");
        // The family button with sku "1920" is what makes the edit button appear.
        buy(R.id.button_unlimited_all_family_buy, "1920", "token-family");
        View edit = billing.findViewById(R.id.edit_button);
        AppRun.waitFor("the family card", 5000, () -> edit.isShown());

        edit.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email1)).setText("Ann@Example.com");
        ((EditText) dialog.findViewById(R.id.email2)).setText("bob@example.com");
        dialog.findViewById(R.id.save_button).performClick();

        assertEquals(new HashSet<>(Arrays.asList("ann@example.com", "bob@example.com")),
                VoiceSettingsSharedPrefs.getInstance(billing).loadFamilyMembers());
        AppRun.waitFor("the members' records and invites", 10000, () -> AppRun.backend.user("bob@example.com") != null
                && AppRun.backend.user("ann@example.com") != null
                && AppRun.backend.familyInvites().containsAll(Arrays.asList("ann@example.com", "bob@example.com")));
        JsonObject ann = AppRun.backend.user("ann@example.com");
        // Ann's record lists the other family addresses, the head and bob, joined by ';'.
        assertEquals("head@example.com;bob@example.com", ann.get("homeWifiNetwork").getAsString());
        assertEquals(11, ann.get("lat").getAsLong());
        assertTrue(ann.get("unlimitedMember").getAsBoolean());
        assertEquals(23, AppRun.backend.user(email).get("lat").getAsLong());
        AppRun.waitFor("the member list", 5000, () -> AppRun.findText(billing.getWindow().getDecorView(), "bob@example.com") != null);
    }

    // ------------------------------------------------------------------ helpers

    private void open(String account) throws Exception {
        // Kept for field, which looks up this account's backend record.
        email = account;
        System.setProperty("renvivex.signin.account", account);
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        BillingActivity.launchActivity(main, 0);
        // Robolectric does not start the launched activity by itself, so the started intent is
        // captured within 5 s and the screen is built from it.
        opened = Robolectric.buildActivity(BillingActivity.class, AppRun.startedIntent(BillingActivity.class, 5000)).setup();
        billing = opened.get();
    }

    /** Taps a buy button; sku and token, when given, are the purchase the stand-in reports. */
    private void buy(int button, String sku, String token) {
        if (sku != null) {
            StandInStore.setNextPurchase(sku, token);
        }
        billing.findViewById(button).performClick();
        // The latest dialog after the tap is taken to be the purchase's progress dialog; the
        // purchase is over once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppRun.waitFor("the end of the purchase", 10000, () -> !progress.isShowing());
    }

    private String balanceText() {
        return ((TextView) billing.findViewById(R.id.text_current_balance)).getText().toString();
    }

    private String field(String name) {
        JsonObject record = AppRun.backend.user(email);
        // Gives null when the record or field is missing, so polling conditions simply stay false
        // until the backend catches up.
        return record == null || !record.has(name) ? null : record.get(name).getAsString();
    }
}
