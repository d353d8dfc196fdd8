/*
 * Drives the main screen's navigation drawer under Robolectric against the servers AppRun starts:
 * each test signs in through a first run, then taps drawer rows by their visible text and checks
 * what follows. tap scrolls the drawer until the row is on screen and clicks it, started pulls the
 * next activity launch the app recorded, and waitForText polls the window for a string. The first
 * test walks share, billing, store, phone-home, widget pinning, feedback and voice settings in
 * that order. The second checks phone-home with an empty balance and pinning where the launcher
 * does not support it.
 */
package bralelix.renvivex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import bralelix.renvivex.AppRun;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.phonehome.PhoneHomeActivity;
import bralelix.renvivex.tonestore.StoreActivity;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;
import bralelix.renvivex.widget.NoticeAppWidgetProvider;
import co.renvivex.bralelix.R;

/** The drawer's items, tapped on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerItemsTest {

    /**
     * The main screen reached by the first run in setUp, shared by every tap and text search.
     */
    private MainActivity main;

    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        System.setProperty("renvivex.signin.account", test.getMethodName() + "@example.com");
        main = AppRun.firstRunToMainScreen((activity, name) -> { });
    }

    @Test
    public void itemsOpenTheirScreensPinTheWidgetSendFeedbackAndSaveVoiceSettings() {
        tap(R.string.share);
        // The share row goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT rather than from the launch itself.
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));

        tap(R.string.billing_title);
        // With a null action, started takes whichever activity launches next; because it consumes
        // launches as it polls, each tap is checked before the next one is made.
        assertEquals(BillingActivity.class.getName(), started(null).getComponent().getClassName());
        tap(R.string.shopnav);
        assertEquals(StoreActivity.class.getName(), started(null).getComponent().getClassName());
        tap(R.string.phoneHomeMsg);
        assertEquals(PhoneHomeActivity.class.getName(), started(null).getComponent().getClassName());

        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        // Only this test marks pinning as supported; the second test leaves it off and expects the
        // not-supported message instead.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        tap(R.string.add_shortcut);
        // Exactly one widget id for NoticeAppWidgetProvider shows that the tap pinned a single
        // widget.
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(main, NoticeAppWidgetProvider.class)).length);

        // Feedback: sent to the backend, then a top rating leads to the in-app review.
        tap(R.string.feedback);
        // The feedback tap opened a dialog, and the latest dialog shown is taken as that one.
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((RatingBar) feedback.findViewById(R.id.rating_bar)).setRating(5f);
        ((EditText) feedback.findViewById(R.id.editTextFeedback)).setText("Lovely chimes");
        feedback.findViewById(R.id.sendFeedbackButton).performClick();
        // The thanks text is searched in the dialog's own window, polled for up to 10 seconds
        // while the feedback reaches the backend.
        AppRun.waitFor("the review's thanks", 10000, () -> AppRun.findText(
                feedback.getWindow().getDecorView(), main.getString(R.string.thanks)) != null);
        // Finds the feedback the backend received that holds the typed text; get throws if none
        // arrived, and the whole entry serves as the assertion message.
        String sent = AppRun.backend.feedback().stream().filter(f -> f.contains("Lovely chimes")).findFirst().get();
        assertTrue(sent, sent.contains("Rating: 5"));
        // Advancing the main looper's clock by 3 seconds lets any dismissal delayed within that
        // time run, after which the dialog must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(feedback.isShowing());

        // Voice settings: PA tone, voice and rate.
        AppRun.waitFor("the synced tones", 20000, () -> Database.getInstance(main).fetchAllTones().getCount() > 2);
        // By now the tones table holds more than two rows, so the voice dialog's spinner can offer
        // the Call tone.
        tap(R.string.voice_settings);
        Dialog voice = ShadowDialog.getLatestDialog();
        Spinner tones = voice.findViewById(R.id.tone_select);
        // The index comes from a fresh cursor over all tones, which the test takes to be in the
        // same row order as the spinner.
        int call = position(Database.getInstance(main).fetchAllTones(), "Call");
        tones.setSelection(call);
        // The spinner's item is its cursor moved to that row, so the _id read here is the id of
        // the tone actually selected.
        long callId = MyTools.getLongByColumnName((Cursor) tones.getItemAtPosition(call), "_id");
        // Selecting the tone alone is expected to change the PA notification's tone, before save
        // is pressed; this is polled for up to 5 seconds.
        AppRun.waitFor("the PA tone", 5000, () -> Notification.getPaNotification(main).getToneId() == callId);
        ((CheckBox) voice.findViewById(R.id.manVoiceBox)).setChecked(true);
        // The voice boxes exclude each other: checking the man box leaves the woman box unchecked.
        assertFalse(((CheckBox) voice.findViewById(R.id.womanVoiceBox)).isChecked());
        ((SeekBar) voice.findViewById(R.id.speech_rate)).setProgress(7);
        voice.findViewById(R.id.saveButton).performClick();
        AppRun.waitFor("the voice dialog to close", 5000, () -> !voice.isShowing());
        // Besides the gender, the speech-rate bar at progress 7 is expected to be stored as a rate
        // of 2.2, within 0.001.
        assertEquals("man", VoiceSettingsSharedPrefs.getInstance(main).loadGender());
        assertEquals(2.2, VoiceSettingsSharedPrefs.getInstance(main).loadRate(), 0.001);
    }

    @Test
    public void phoneHomeWithNoBalanceOffersBillingAndAnUnpinnableWidgetSaysSo() {
        // A zero balance makes phone-home offer a fill-up instead of opening its screen.
        PersistentStorage.storeRemainingBalance(0, main);
        tap(R.string.phoneHomeMsg);
        View fillUp = waitForText(main.getString(R.string.fill_up_balance));
        fillUp.performClick();
        assertEquals(BillingActivity.class.getName(), started(null).getComponent().getClassName());

        // This test sets no pinning support, so the shortcut row shows its not-supported text.
        tap(R.string.add_shortcut);
        waitForText(main.getString(R.string.widget_not_supported));
    }

    /** Taps the drawer row with this name. */
    private void tap(int name) {
        // A ListView only has child views for rows on screen, so each position is scrolled to with
        // setSelection and the looper is idled to lay it out before the visible children are
        // searched. With twelve rows and eight fitting, a row at position 10 is found once a later
        // scroll brings it into view. The first child holding the text is clicked, and the looper
        // is idled again so its action runs. If no position matches, the test fails.
        ListView list = main.findViewById(R.id.navdrawer_items_list);
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (AppRun.findText(row, main.getString(name)) != null) {
                    row.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("No drawer row " + main.getString(name));
    }

    /** The next activity the app started, with this action (any when null). */
    private Intent started(String action) {
        // A one-slot array lets the polling lambda hand back the intent it found.
        Intent[] intent = new Intent[1];
        AppRun.waitFor("a started activity", 10000, () -> {
            // getNextStartedActivity removes each launch it returns, so launches with another
            // action are dropped while polling.
            intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return intent[0] != null && (action == null || action.equals(intent[0].getAction()));
        });
        return intent[0];
    }

    private View waitForText(String text) {
        View[] found = new View[1];
        // The assignment inside the condition keeps the matching view for the caller.
        AppRun.waitFor(text, 10000, () -> (found[0] = AppRun.findText(main.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /**
     * Moves the cursor on from before its first row and returns the zero-based position of the
     * first row whose tone_name equals name. The test fails when no row matches, and the cursor is
     * left open.
     */
    private static int position(Cursor tones, String name) {
        while (tones.moveToNext()) {
            if (name.equals(MyTools.getStringByColumnName(tones, "tone_name"))) {
                return tones.getPosition();
            }
        }
        throw new AssertionError("No tone " + name);
    }
}
