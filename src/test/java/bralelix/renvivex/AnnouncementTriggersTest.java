/*
 * Drives each way the app starts an announcement under Robolectric and checks that it reaches a
 * speaker of a fresh SpeakerRig: a posted notification, an SMS, a ringing call, a calendar
 * reminder, the Broadcast tab, the foreground notification's actions and a recorded voice. Each
 * test enables the rig, feeds input through the app's real entry point (listener callback, system
 * broadcast, view click or pending intent), waits for the announcement, then checks the tone, the
 * spoken URI and the volume that the rig's living speaker played. Two nested read-only providers
 * answer the app's contact and calendar queries. The rig is made before each test and stopped
 * after it.
 */
package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import bralelix.renvivex.Views.BroadcastFragment;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Volume;
import bralelix.renvivex.receivers.IncomingSmsReceiver;
import bralelix.renvivex.widget.WidgetActivity;
import co.renvivex.bralelix.R;

/** Each way an announcement starts, fed real input, ends on the speakers. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTriggersTest {

    /**
     * The only number the Contacts provider resolves, to "Alice"; any other caller, such as the
     * safe-word sender, gets no row.
     */
    private static final String ALICE = "+15550001";
    private SpeakerRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new SpeakerRig();
        // Registered under the platform's own authorities, so the contacts and calendar queries
        // the app makes are answered by the nested providers below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, a failing one included.
        rig.stop();
    }

    /** Turns on a rule's voice, as its editor's voice step does. */
    private Notification withVoice(String pkgName) {
        // Needs a rule stored under exactly this name; the change is written back because the app
        // reads rules from the database, not from this object.
        Notification rule = rig.db().fetchNotificationByPkgName(pkgName);
        rule.setVoiceEnabled(true);
        rig.db().updateNotification(rule);
        return rule;
    }

    @Test
    public void postedNotificationMatchingAnEditedRuleIsAnnounced() throws Exception {
        rig.enabled();
        // The rule as "add from live notifications" stores it, then edited to match any title.
        NotificationListener.NotificationParams seen = new NotificationListener.NotificationParams();
        seen.setPackageName("com.example.chat");
        seen.setTitle("Alice");
        seen.setText("Dinner is ready");
        // The rule gets the name the listener would build from package, title and text, so it
        // matches this exact post until the editor changes it.
        Notification rule = new Notification(-1L, NotificationListener.getPkgNameAndTitleAndTextName(seen));
        rule.setToneId(rig.db().fetchToneByName("SMS").getId());
        rule.setVolume(60);
        // The returned id is handed to the editor through its extra, so the editor opens this
        // rule.
        long id = rig.db().CreateNotification(rule, false);
        NotificationDetailActivity editor = Robolectric.buildActivity(NotificationDetailActivity.class,
                new Intent(rig.app, NotificationDetailActivity.class).putExtra("renvivex.newactivity.arg.not.id", id)).setup().get();
        View title = editor.findViewById(R.id.titleSwitch);
        View text = editor.findViewById(R.id.textSwitch);
        // Turning the title off stores the title as a blank, which is why a post titled "Bob"
        // matches and the tone URI below is named "com.example.chat: :Dinner is ready".
        title.performClick();

        // AppRun.service creates the listener once per test and reuses it, as the system would for
        // a running service.
        NotificationListener listener = AppRun.service(NotificationListener.class);
        listener.onNotificationPosted(posted("com.example.chat", "Bob", "Dinner is ready"));
        rig.awaitAnnouncement(25);
        rig.assertAnnounced(rig.toneUri("com.example.chat: :Dinner is ready"), null, 60);

        // Now any text with that title: text off, then the title off and on again.
        title.performClick();
        text.performClick();
        title.performClick();
        title.performClick();
        // The count is taken before the second post, so the check below proves this post added a
        // play, whatever the first one left in the list.
        int played = rig.living.getPlayedUris().size();
        listener.onNotificationPosted(posted("com.example.chat", "Alice", "See you soon"));
        rig.awaitAnnouncement(24);
        assertTrue(rig.living.getPlayedUris().size() > played);
        // The editor renamed the same row in place: the id found under the new name is the one
        // created above.
        assertEquals(id, rig.db().fetchNotificationByPkgName("com.example.chat:Alice: ").getId());
    }

    @Test
    public void aTextRuleIsAnnouncedBesideADisabledRuleForTheWholeApp() throws Exception {
        rig.enabled();
        // Blanks in both title and text make a rule that covers the whole app. It is disabled here
        // to show that it does not block the narrower text rule.
        Notification wide = new Notification(-1L, "com.example.chat: : ");
        wide.setStatus(false);
        rig.db().CreateNotification(wide, false);
        Notification rule = new Notification(-1L, "com.example.chat: :Dinner is ready");
        rule.setToneId(rig.db().fetchToneByName("SMS").getId());
        rule.setVolume(60);
        rig.db().CreateNotification(rule, false);

        AppRun.service(NotificationListener.class).onNotificationPosted(posted("com.example.chat", "Bob", "Dinner is ready"));
        rig.awaitAnnouncement(25);
        rig.assertAnnounced(rig.toneUri("com.example.chat: :Dinner is ready"), null, 60);
    }

    private BroadcastFragment broadcastTab() {
        BroadcastFragment tab = null;
        // Keeps the last BroadcastFragment it finds and returns null if the main screen holds
        // none, so callers fail at once if the tab is absent.
        for (androidx.fragment.app.Fragment fragment : rig.main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BroadcastFragment) tab = (BroadcastFragment) fragment;
        }
        return tab;
    }

    /** Taps the Broadcast tab's mic and lets the recording dialog record for a moment. */
    private void startRecording() throws InterruptedException {
        broadcastTab().getView().findViewById(R.id.image_mic).performClick();
        // waitFor turns the main looper and delivers started services between checks, failing
        // after 5 s. A visible stop button marks the dialog as recording.
        AppRun.waitFor("the recording dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.stopButton) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.stopButton).getVisibility() == View.VISIBLE);
        Thread.sleep(500);
    }

    private StatusBarNotification posted(String pkg, String title, String text) {
        android.app.Notification notification = new NotificationCompat.Builder(rig.app, "chat")
                .setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.new_notification_icon)
                .setWhen(System.currentTimeMillis()).build();
        // The uid and the user handle share 10123, so the post's user matches its app. Id 1 with
        // no tag gives every post from one package the same key.
        return new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, notification, UserHandle.getUserHandleForUid(10123),
                null, System.currentTimeMillis());
    }

    @Test
    public void smsFromAContactAndTheSafeWordAreAnnounced() throws Exception {
        rig.enabled();
        String sms = bralelix.renvivex.Helpers.MyTools.getDefaultSMSPackage(rig.app);
        withVoice(sms);

        // The SMS is a real PDU broadcast, so the receiver parses the sender and body itself.
        // "Alice" in the spoken text comes from the Contacts provider.
        rig.app.sendBroadcast(smsReceived(ALICE, "Dinner is ready"));
        rig.awaitAnnouncement(25);
        rig.assertAnnounced(rig.toneUri(sms), rig.spoken("Message from Alice. Dinner is ready"), 20);

        // The safe word the emergency rule's dialog saved.
        bralelix.renvivex.model.Setting setting = rig.db().getSetting();
        setting.setSafeWord("pineapple");
        rig.db().updateSetting(setting);

        rig.app.sendBroadcast(smsReceived("+15559999", "help pineapple now"));
        rig.awaitAnnouncement(24);
        // The expected text comes from the receiver's own builder, with "Unknown number" because
        // the Contacts provider has no row for this sender.
        String alert = IncomingSmsReceiver.generate911SMSMsg("Unknown number");
        // Checked with contains, since the played list still holds the first message's plays.
        assertTrue(rig.living.getPlayedUris().contains(rig.spoken(alert)));
        assertTrue(rig.living.getPlayedUris().contains(rig.toneUri("co.renvivex.emergency")));
    }

    @Test
    public void ringingCallFromAContactIsAnnounced() throws Exception {
        rig.enabled();
        withVoice(bralelix.renvivex.Helpers.MyTools.getDefaultCallPackage(rig.app));
        TelephonyManager telephony = (TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE);

        // The shadow delivers the state change with the caller's number to the app's listeners.
        // The phone goes back to idle only after the announcement has been seen.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, ALICE);
        rig.awaitAnnouncement(25);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        rig.assertAnnounced(rig.toneUri("co.renvivex.dialer"), rig.spoken("Call from Alice"), 20);
    }

    @Test
    public void calendarReminderIsAnnouncedWithItsLeadTime() throws Exception {
        rig.enabled();
        String calendar = bralelix.renvivex.Helpers.MyTools.getDefaultCalendarPackage(rig.app);
        withVoice(calendar);
        // The reminder URI ends in this time, and the Calendar provider returns its row only when
        // the query's first argument equals it.
        Calendar.alarmTime = System.currentTimeMillis();

        rig.app.sendBroadcast(new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + Calendar.alarmTime)));
        rig.awaitAnnouncement(25);

        rig.assertAnnounced(rig.toneUri(calendar), rig.spoken("Dentist in 15 minutes"), 20);
    }

    @Test
    public void broadcastTabSendsTypedTextToTheChosenSpeakers() throws Exception {
        rig.enabled();
        BroadcastFragment tab = broadcastTab();
        View view = tab.getView();
        ListView list = view.findViewById(R.id.listview_intercom);
        // The tab fills its list in the background, so the test turns the looper until both
        // entries are there.
        AppRun.waitFor("the speaker list", 5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        view.findViewById(R.id.switch_all).performClick();
        SeekBar volume = view.findViewById(R.id.volumeSlider);
        volume.setProgress(60);
        // setProgress alone does not fire onStopTrackingTouch, so the test calls the listener
        // itself, as the end of a drag would.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        ((EditText) view.findViewById(R.id.editTextBroadcast)).setText("Dinner is ready");
        view.findViewById(R.id.send_button).performClick();
        rig.awaitAnnouncement(25);

        rig.assertAnnounced(rig.toneUri(SpeakerRig.PA), rig.spoken("Dinner is ready"), 60);
    }

    @Test
    public void showSpeakersOpensTheListAndTypedTextIsAnnounced() throws Exception {
        rig.enabled();
        android.app.Notification shown = shadowOf(rig.service).getLastForegroundNotification();
        // The first action of the foreground notification opens the speaker list. send fires its
        // pending intent as a tap on it would.
        shown.actions[0].actionIntent.send();
        // Robolectric records started activities without running them, so nextActivity waits for
        // the intent and builds the activity from it.
        AppRun.nextActivity(WidgetActivity.class, 5000);
        AppRun.waitFor("the broadcast dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview_intercom);
        assertEquals(2, list.getAdapter().getCount());

        dialog.findViewById(R.id.switch_all).performClick();
        dialog.findViewById(R.id.image_tts).performClick();
        ((EditText) dialog.findViewById(R.id.editTextBroadcast)).setText("Bath time");
        dialog.findViewById(R.id.sendBroadcastButton).performClick();
        rig.awaitAnnouncement(25);

        rig.assertAnnounced(rig.toneUri(SpeakerRig.PA), rig.spoken("Bath time"), 20);
    }

    @Test
    public void broadcastTabSetUpAgainKeepsTheSpeakersItLoaded() throws Exception {
        rig.enabled();
        BroadcastFragment tab = broadcastTab();
        ListView list = tab.getView().findViewById(R.id.listview_intercom);
        AppRun.waitFor("the speaker list", 5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        tab.getView().findViewById(R.id.switch_all).performClick();
        // Only the kitchen keeps a PA volume when the rules change and the tab is set up again.
        rig.choosePaSpeakers(50);
        // Only the living speaker's PA volume is set to 0, leaving the other speaker the 50 just
        // chosen.
        Volume living = Volume.fetchVolumeByNotificationAndSpeaker(Notification.getPaNotification(rig.app).getId(),
                rig.living.getUid(), rig.db());
        living.setVolume(0);
        Volume.insertVolume(living, true, rig.db());
        ListAdapter first = list.getAdapter();
        // This local broadcast makes the tab set itself up again, seen as a new adapter instance
        // on the list.
        LocalBroadcastManager.getInstance(rig.app).sendBroadcast(new Intent("renvivex.bralelix.notificationsUpdated"));
        AppRun.waitFor("the tab set up again", 5000, () -> list.getAdapter() != first);

        // Called by reflection because the adapter's class is not referenced here. One active
        // speaker means the zeroed one was dropped.
        java.lang.reflect.Method active = list.getAdapter().getClass().getMethod("getActiveSpeakers");
        active.setAccessible(true);
        assertEquals(1, ((java.util.List<?>) active.invoke(list.getAdapter())).size());
    }

    @Test
    public void dialogStoresTheVolumeChosenOnItsSlider() throws Exception {
        rig.enabled();
        // The PA volume was left at 0: the dialog opens with its slider there.
        Notification pa = Notification.getPaNotification(rig.app);
        pa.setVolume(0);
        rig.db().updateNotification(pa);
        shadowOf(rig.service).getLastForegroundNotification().actions[0].actionIntent.send();
        AppRun.nextActivity(WidgetActivity.class, 5000);
        AppRun.waitFor("the broadcast dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.switch_all) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.switch_all).performClick();
        SeekBar volume = dialog.findViewById(R.id.volumeSlider);
        volume.setProgress(70);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        dialog.findViewById(R.id.image_tts).performClick();
        ((EditText) dialog.findViewById(R.id.editTextBroadcast)).setText("Bath time");
        dialog.findViewById(R.id.sendBroadcastButton).performClick();
        rig.awaitAnnouncement(25);

        // The stored 0 must not win: the speaker gets the 70 chosen on the slider.
        rig.assertAnnounced(rig.toneUri(SpeakerRig.PA), rig.spoken("Bath time"), 70);
    }

    @Test
    public void recordedVoiceIsUploadedAndPlayedFromWhereItWasStored() throws Exception {
        rig.enabled().choosePaSpeakers(50);
        startRecording();
        ShadowDialog.getLatestDialog().findViewById(R.id.stopButton).performClick();
        rig.awaitAnnouncement(25);

        String account = System.getProperty("renvivex.signin.account");
        String stored = null;
        // Keeps the last path under the account's voice folder. If none exists, stored stays null
        // and the URL check fails.
        for (String path : AppRun.backend.storagePaths()) {
            if (path.startsWith("user_voice/" + account + "/Voice")) stored = path;
        }
        String voice = AppRun.backend.storageUrl() + "/" + stored;
        rig.assertAnnounced(rig.toneUri(SpeakerRig.PA), voice, 50);
        // The speaker fetched the voice from storage and got HTTP 200, so the upload really landed
        // where the URL points.
        assertEquals(Integer.valueOf(200), rig.living.getFetchedStatus().get(voice));
    }

    @Test
    public void recordedVoiceIsNotSentWhileStorageIsUnreachable() throws Exception {
        rig.enabled().choosePaSpeakers(50);
        startRecording();
        String storage = System.getProperty("renvivex.storage.url");
        // Port 1 on the loopback address is one no service is expected to listen on, so the upload
        // cannot connect. The finally block restores the real URL for later tests.
        System.setProperty("renvivex.storage.url", "http://127.0.0.1:1");
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.stopButton).performClick();
            // The sleep lets the failing upload finish on its thread; idling the looper then runs
            // whatever it posted back.
            Thread.sleep(1000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            System.setProperty("renvivex.storage.url", storage);
        }
        // The engine is left to settle first, so the balance check sees its final state.
        rig.engineIdle();
        assertEquals(25, rig.balance());
    }

    @Test
    public void inlineReplyOnTheForegroundNotificationIsAnnounced() throws Exception {
        rig.enabled().choosePaSpeakers(40);
        android.app.Notification shown = shadowOf(rig.service).getLastForegroundNotification();
        // The second action carries a RemoteInput: an inline reply, not a plain tap.
        android.app.Notification.Action reply = shown.actions[1];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("quick_reply", "Coming down");
        // The text is stored under "quick_reply", the key the action's RemoteInput must declare
        // for the app to find it.
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);

        // Sent with the filled intent, so the reply text reaches the app merged into the action's
        // intent.
        reply.actionIntent.send(rig.app, 0, typed);
        rig.awaitAnnouncement(25);

        rig.assertAnnounced(rig.toneUri(SpeakerRig.PA), rig.spoken("Coming down"), 40);
    }

    /** An SMS_RECEIVED broadcast carrying one GSM SMS-DELIVER PDU (7-bit text). */
    private static Intent smsReceived(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits (semi-octets), so it is written before any padding.
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(0x91); // international
        // An odd digit count gets an F filler nibble to complete the last byte; "15550001" has
        // eight digits and needs none.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            // Each digit pair is stored low nibble first, so "15" becomes 0x51.
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit
        pdu.write(new byte[]{0x52, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        // For 7-bit text the length counts characters (septets), not bytes.
        pdu.write(body.length());
        int bits = 0;
        int acc = 0;
        for (char c : body.toCharArray()) {
            // Each character adds 7 bits above those already held, low bits first. For "Di", 'D'
            // (0x44) fills bits 0–6 and the low bit of 'i' (0x69) becomes bit 7, giving the first
            // byte 0xC4. Letters, digits and space share their ASCII codes with the GSM default
            // alphabet.
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Writes the bits still held after the last character as one final byte.
        if (bits > 0) pdu.write(acc & 0xff);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** The phone's contacts as PhoneLookup answers: Alice, starred. */
    public static class Contacts extends TestProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.STARRED});
            // A PhoneLookup URI ends in the number looked up, so its last segment is compared. Any
            // other number gets an empty cursor, not null.
            if (ALICE.equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Alice", "1"});
            }
            return cursor;
        }
    }

    /** The calendar's alerts: one reminder, 15 minutes before "Dentist", due at alarmTime. */
    public static class Calendar extends TestProvider {
        static long alarmTime;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Answers only alert queries by instance whose first argument is alarmTime. Other
            // queries get an empty cursor with the asked columns.
            if (uri.toString().startsWith(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE.toString())
                    && args != null && String.valueOf(alarmTime).equals(args[0])) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Fills just the columns the caller asked for, in its order; any column not
                    // named here gets 0.
                    switch (projection[i]) {
                        case CalendarContract.Instances.TITLE: row[i] = "Dentist"; break;
                        case CalendarContract.CalendarAlerts.MINUTES: row[i] = 15; break;
                        case CalendarContract.CalendarAlerts.ALARM_TIME: row[i] = alarmTime; break;
                        default: row[i] = 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** A read-only provider standing in for one of the phone's own. */
    public abstract static class TestProvider extends ContentProvider {
        /**
         * Returning true marks the provider as loaded. Its type and write methods do nothing, so
         * only query answers.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
