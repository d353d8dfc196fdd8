/*
 * Robolectric tests of the notification-rules screen and the rule editor. setUp installs two
 * packages with labels and icons, clears notification access and gives the app a launcher icon;
 * tearDown stops services, listening and speaker servers. Most tests reach the Notifications tab
 * through mainScreen and act through views: rule switches with permission answers, the
 * live-notification and installed-app dialogs, the emergency dialog and the editor's steps.
 * Results are checked in the local database through rule and keys, and in the backend through
 * backendRule. The helpers lay views out at a fixed 480 by 8000 size and idle the main looper, so
 * rows exist and delayed work runs before assertions.
 */
package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Views.StatusFragment;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.stubs.SonosSpeakerServer;
import bralelix.renvivex.services.BroadcastMsgIntentService;
import co.renvivex.bralelix.R;

/** The rules list, adding rules, the emergency dialog and the rule editor. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    /**
     * Package names installed in setUp; rule keys are built from them, as in CHAT +
     * ":Alice:Lunch?".
     */
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    /**
     * The Robolectric application for the current test, set in setUp.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Each package gets a label and an icon, so its rows read "Chat" or "Mail" and show a
        // drawable.
        installApp(CHAT, "Chat");
        installApp(MAIL, "Mail");
        // A new phone: no app may read notifications yet.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // The launcher icon the system shows for the app itself.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(R.mipmap.ic_launcher));
    }

    @After
    public void tearDown() {
        // The app's process ends: its services stop (and with them the speaker search).
        AppRun.stopServices();
        // The listening flag is static on MainService, so it is reset here or the next test would
        // start out listening.
        MainService.setIsListening(false);
        // Speaker servers are stopped and their property is cleared, so a later test in the same
        // JVM does not see these speakers.
        SonosSpeakerServer.stopAll();
        System.clearProperty(SonosSpeakerServer.SPEAKERS_PROPERTY);
        // Turns the simulated network back off, which speakers() turns on.
        AppRun.network(false);
    }

    @Test
    public void rulesListShowsDefaultsAndBackendRulesAndSwitchAsksItsPermission() throws Exception {
        String account = "rules@example.com";
        // The backend already holds a Chat rule for this account, so the first start syncs it in
        // as a fifth rule.
        putChatRuleFromAnEarlierPhone(account);

        MainActivity main = mainScreen(account);
        // Every tone sync of the first start may pull the rules; each rule is still stored once.
        pause(1000);
        // Four default rules plus the synced Chat rule; on failure the message lists the stored
        // keys.
        assertEquals(keys(), 5, Database.getInstance(app).fetchAllNotifications().getCount());
        Map<String, View> rows = rows(main);
        for (String label : new String[]{"Text messages", "Phone calls", "Calendar reminders", "Emergency", "Chat: Alice"}) {
            // Each expected row must exist and carry an app icon.
            assertTrue(label + " in " + rows.keySet(), rows.containsKey(label));
            assertNotNull(((ImageView) rows.get(label).findViewById(R.id.app_image)).getDrawable());
        }

        // The emergency switch asks for what it needs (receiving SMS); granted, the rule is on and
        // the SMS receiver listens.
        SwitchCompat emergency = rows.get("Emergency").findViewById(R.id.status_switch);
        // The emergency rule starts off, so the first click is the one that asks for permission.
        assertFalse(emergency.isChecked());
        emergency.performClick();
        // Only RECEIVE_SMS is requested; answerPermissions grants it and returns the names that
        // were asked for.
        assertEquals(List.of(Manifest.permission.RECEIVE_SMS), List.of(answerPermissions(main, true)));
        AppRun.waitFor("the emergency rule on", 5000, () -> rule("co.renvivex.emergency").isEnabled());
        // Once the permission is granted, an IncomingSmsReceiver is among the receivers registered
        // on the application.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof bralelix.renvivex.receivers.IncomingSmsReceiver));

        // The SMS rule needs contacts too: its switch asks for the one still missing. With both
        // held, the rows of both rules show on.
        long sms = rule("co.renvivex.sms").getId();
        switchOf(main, "Text messages").performClick();
        // RECEIVE_SMS is already held from the emergency switch, so only READ_CONTACTS is
        // requested.
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), List.of(answerPermissions(main, true)));
        AppRun.waitFor("the SMS rule on", 5000, () -> rule("co.renvivex.sms").isEnabled());
        // rows() reads the switches again after a layout pass, so these are the rows as they are
        // now.
        assertTrue(((SwitchCompat) switchOf(main, "Text messages")).isChecked());
        assertTrue(((SwitchCompat) switchOf(main, "Emergency")).isChecked());

        // Held permissions: the switch asks nothing and saves locally and to the backend at once.
        RecyclerView list = main.findViewById(R.id.notificationRecyclerView);
        // The adapter's current cursor is kept; a different cursor object later shows that the
        // list has reloaded its data.
        android.database.Cursor shown = ((bralelix.renvivex.Helpers.CursorRecyclerAdapter) list.getAdapter()).getCursor();
        switchOf(main, "Text messages").performClick();
        // permissionRequest drains the activity's started-for-result queue and finds no permission
        // intent.
        assertEquals(null, permissionRequest(main));
        // The backend, the local row and the list reload are awaited in one condition, since they
        // settle at different times.
        AppRun.waitFor("the SMS rule off in the backend and the list", 10000,
                () -> !backendRule(account, sms).get("status").getAsBoolean()
                        && !rule("co.renvivex.sms").isEnabled()
                        && ((bralelix.renvivex.Helpers.CursorRecyclerAdapter) list.getAdapter()).getCursor() != shown);
        // The same switch pressed again turns the rule back on, locally and in the backend.
        switchOf(main, "Text messages").performClick();
        assertEquals(null, permissionRequest(main));
        AppRun.waitFor("the SMS rule on in the backend", 10000,
                () -> backendRule(account, sms).get("status").getAsBoolean() && rule("co.renvivex.sms").isEnabled());

        // The backend out of reach: the switch saves locally, the failed upload is handled and the
        // list shows what is stored.
        List<Throwable> undelivered = new java.util.ArrayList<>();
        // Rx errors that reach the global handler are collected; the empty list at the end shows
        // that the failed upload was handled within its own chain.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(undelivered::add);
        // Points the backend property at another address; the finally block restores the backend's
        // properties and the Rx handler even when the wait fails.
        System.setProperty(bralelix.renvivex.stubs.BackendServer.PROPERTY, "http://127.0.0.1:9/");
        try {
            android.database.Cursor before = ((bralelix.renvivex.Helpers.CursorRecyclerAdapter) list.getAdapter()).getCursor();
            // The switch was on, so this click turns the rule off.
            switchOf(main, "Text messages").performClick();
            AppRun.waitFor("the list reloaded", 10000,
                    () -> ((bralelix.renvivex.Helpers.CursorRecyclerAdapter) list.getAdapter()).getCursor() != before);
        } finally {
            AppRun.backend.setSystemProperties();
            io.reactivex.plugins.RxJavaPlugins.setErrorHandler(null);
        }
        // The rule is off locally even though the upload failed.
        assertFalse(rule("co.renvivex.sms").isEnabled());
        assertEquals(List.of(), undelivered);
    }

    @Test
    public void defaultRulesAreMadeBeforeAnyToneIsDownloaded() {
        // Default rules are made on a fresh database before any tone exists; the calendar rule's
        // key is the device's default calendar package.
        Notification.initializeDefaultNotifications(Database.getInstance(app), app);
        assertNotNull(rule(bralelix.renvivex.Helpers.MyTools.getDefaultCalendarPackage(app)));
        assertNotNull(rule("co.renvivex.emergency"));
    }

    @Test
    public void addFromLiveNotificationsNeedsAccessListsThemAndOpensTheNewRule() throws Exception {
        MainActivity main = mainScreen("listen@example.com");
        // The trigger button opens either the access prompt or the listening dialog, depending on
        // notification access.
        View trigger = main.findViewById(R.id.triggerButton);

        // No notification access yet: the dialog sends the user to the access settings.
        trigger.performClick();
        // Confirming the access prompt starts the listener settings screen for a result.
        dialogWith(R.id.confirmDialogButton).findViewById(R.id.confirmDialogButton).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());
        // The test expects this request code on the settings intent.
        assertEquals(23, settings.requestCode);
        // Access is granted before the result is delivered, so the activity's result handling sees
        // access already given.
        grantNotificationAccess();
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // AppRun.service returns the running listener, and notifications are then posted to it
        // directly.
        NotificationListener listener = AppRun.service(NotificationListener.class);

        trigger.performClick();
        Dialog listening = dialogWith(R.id.noticed_listView);
        assertTrue(listening.isShowing());
        assertTrue(MainService.isListening());
        // Rows in the listening dialog are labelled "app label: title: text".
        listener.onNotificationPosted(posted(CHAT, "Alice", "Lunch?"));
        listener.onNotificationPosted(posted(MAIL, "Bob", "Invoice"));
        RecyclerView noticed = listening.findViewById(R.id.noticed_listView);
        // The dialog's decor view is laid out so the list has rows to read.
        Map<String, View> heard = rows(listening.getWindow().getDecorView(), noticed);
        assertTrue(heard.keySet().toString(), heard.containsKey("Chat: Alice: Lunch?"));
        assertTrue(heard.containsKey("Mail: Bob: Invoice"));

        // A swipe removes a row; "add" makes the rule and opens it.
        swipe(noticed, heard.get("Mail: Bob: Invoice"));
        heard = rows(listening.getWindow().getDecorView(), noticed);
        assertEquals(heard.keySet().toString(), 1, heard.size());
        heard.get("Chat: Alice: Lunch?").findViewById(R.id.add_button).performClick();

        // A rule added from a live notification is keyed package:title:text.
        Notification added = rule(CHAT + ":Alice:Lunch?");
        assertNotNull(keys(), added);
        // The new rule speaks the notification's title and uses the SMS tone.
        assertEquals("Alice", added.getVoiceMsg());
        assertEquals(Database.getInstance(app).fetchToneByName("SMS").getId().longValue(), added.getToneId());
        ActivityController<NotificationDetailActivity> editor = started(NotificationDetailActivity.class);
        // The editor opened for the new rule carries its id in the extra under this name.
        assertEquals(added.getId(), editor.get().getIntent().getLongExtra("renvivex.newactivity.arg.not.id", -1));
        assertEquals("Chat: Alice", ((TextView) editor.get().findViewById(R.id.toolbar_title)).getText().toString());
        // The main list labels the rule by app and title only: "Chat: Alice".
        assertTrue(rows(main).containsKey("Chat: Alice"));

        listening.dismiss();
        // Dismissing the dialog ends listening on MainService.
        AppRun.waitFor("listening to stop", 5000, () -> !MainService.isListening());

        // Opened again: the closed dialog no longer follows new notifications, and "add" on a row
        // below a swiped one adds that row.
        trigger.performClick();
        Dialog again = dialogWith(R.id.noticed_listView);
        listener.onNotificationPosted(posted(CHAT, "Carol", "Hi"));
        listener.onNotificationPosted(posted(MAIL, "Dave", "Receipt"));
        RecyclerView second = again.findViewById(R.id.noticed_listView);
        // Only the two new notifications are shown: the dialog's adapter is a new object, so
        // nothing from the first dialog carries over.
        assertEquals(2, rows(again.getWindow().getDecorView(), second).size());
        assertTrue(noticed.getAdapter() != second.getAdapter());
        View below = second.getChildAt(1);
        // Row order is not assumed: the expected key comes from the label of the second row.
        String key = ((TextView) below.findViewById(R.id.app_label)).getText().toString().startsWith("Mail")
                ? MAIL + ":Dave:Receipt" : CHAT + ":Carol:Hi";
        // After the first row is swiped away, add on the view that was below must add that view's
        // own rule.
        swipe(second, second.getChildAt(0));
        rows(again.getWindow().getDecorView(), second);
        below.findViewById(R.id.add_button).performClick();
        assertNotNull(keys(), rule(key));
        // The swiped row and the added row both leave the list, so it ends empty.
        assertEquals(0, second.getAdapter().getItemCount());
        again.dismiss();
    }

    @Test
    public void addFromInstalledAppsSearchesByLabel() throws Exception {
        // Access is granted before the first start, so the add button goes straight to the app
        // list.
        grantNotificationAccess();
        MainActivity main = mainScreen("apps@example.com");

        main.findViewById(R.id.addButton).performClick();
        // The app list dialog may appear after the click returns, so it is polled for.
        AppRun.waitFor("the app list", 5000, () -> dialogWith(R.id.noticed_listView) != null);
        Dialog dialog = dialogWith(R.id.noticed_listView);
        RecyclerView apps = dialog.findViewById(R.id.noticed_listView);
        assertTrue(rows(dialog.getWindow().getDecorView(), apps).keySet().containsAll(List.of("Chat", "Mail")));

        ((androidx.appcompat.widget.SearchView) dialog.findViewById(R.id.searchBar)).setQuery("MAI", false);
        AppRun.waitFor("the filtered list", 5000, () -> apps.getAdapter().getItemCount() == 1);
        rows(dialog.getWindow().getDecorView(), apps).get("Mail").findViewById(R.id.add_button).performClick();

        // A rule added from the installed apps has blank title and text parts in its key.
        Notification added = rule(MAIL + ": : ");
        assertNotNull(keys(), added);
        ActivityController<NotificationDetailActivity> editor = started(NotificationDetailActivity.class);
        assertEquals(added.getId(), editor.get().getIntent().getLongExtra("renvivex.newactivity.arg.not.id", -1));
        assertEquals("Mail", ((TextView) editor.get().findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void emergencyDialogSavesTheSafeWordLocallyAndInTheBackendSharesAndTests() throws Exception {
        // Speakers are started now so that enable() can find two devices later.
        speakers();
        String account = "safe@example.com";
        MainActivity main = mainScreen(account);
        rows(main).get("Emergency").findViewById(R.id.list_item_layout).performClick();
        Dialog dialog = dialogWith(R.id.safeWord);
        ((TextView) dialog.findViewById(R.id.safeWord)).setText("pineapple");

        dialog.findViewById(R.id.share_icon).performClick();
        // The share icon starts a chooser whose wrapped intent's text contains the safe word.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("pineapple"));

        // Testing needs the speakers on.
        dialog.findViewById(R.id.play_icon).performClick();
        // While the service is off, the play icon only shows this toast.
        assertEquals("Must be Enabled to Test", ShadowToast.getTextOfLatestToast());

        // The save button is found by its text and, once clicked, stores the word locally and
        // sends it to the backend.
        AppRun.findText(dialog.getWindow().getDecorView(), main.getString(R.string.save)).performClick();
        assertEquals("pineapple", Database.getInstance(app).getSetting().getSafeWord());
        AppRun.waitFor("the safe word in the backend", 10000, () -> AppRun.backend.user(account).has("safeWord")
                && "pineapple".equals(AppRun.backend.user(account).get("safeWord").getAsString()));

        // After the service is on, the reopened dialog shows the saved word, and play starts
        // BroadcastMsgIntentService for the emergency package.
        enable(main);
        rows(main).get("Emergency").findViewById(R.id.list_item_layout).performClick();
        dialog = dialogWith(R.id.safeWord);
        assertEquals("pineapple", ((TextView) dialog.findViewById(R.id.safeWord)).getText().toString());
        dialog.findViewById(R.id.play_icon).performClick();
        Intent test = startedService(BroadcastMsgIntentService.class);
        assertEquals("co.renvivex.emergency", test.getStringExtra(Constants.MSGINTENT_PKGNAME));
    }

    @Test
    public void editorSavesEachStepReadsItBackReachesTheBackendAndDeleteRemovesTheRule() throws Exception {
        speakers();
        String account = "editor@example.com";
        putChatRuleFromAnEarlierPhone(account);
        MainActivity main = mainScreen(account);
        enable(main);
        // Taken before editing, so the editor's saved values can be found locally and in the
        // backend by this id.
        long sms = rule("co.renvivex.sms").getId();

        rows(main).get("Text messages").findViewById(R.id.list_item_layout).performClick();
        ActivityController<NotificationDetailActivity> opened = started(NotificationDetailActivity.class);
        NotificationDetailActivity editor = opened.get();
        View form = editor.getWindow().getDecorView();
        // The editor is laid out so that findText and clicks reach its views.
        layout(form);
        assertEquals("Text messages", ((TextView) editor.findViewById(R.id.toolbar_title)).getText().toString());

        Spinner filter = editor.findViewById(R.id.filterSelect);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // MY_CONTACTS's ordinal is the value later expected in the backend record and as the
        // spinner position: 2.
        filter.setSelection(Notification.filter.MY_CONTACTS.ordinal());
        openStep(editor, R.string.enableTone);
        Spinner tones = editor.findViewById(R.id.toneSelect);
        // position() searches the tone spinner's cursor rows by tone_name.
        tones.setSelection(position(tones, "Chime"));
        // A click on the tone switch leaves the tone off, as the backend record and the reopened
        // editor later check.
        editor.findViewById(R.id.toneEnable).performClick();
        openStep(editor, R.string.enableVoice);
        TextView voice = editor.findViewById(R.id.voiceMsg);
        voice.setText("Text from");
        // Each button appends its keyword after a space, giving "Text from <name keyword> <message
        // keyword>".
        editor.findViewById(R.id.AddNameText).performClick();
        editor.findViewById(R.id.AddMsgText).performClick();
        String spoken = "Text from " + editor.getString(R.string.caller_name_keyword) + " " + editor.getString(R.string.msg_keyword);
        assertEquals(spoken, voice.getText().toString());
        // One click leaves the voice on, as the reopened editor checks.
        editor.findViewById(R.id.voiceEnable).performClick();

        // Volume: dragging the master bar shows one slider per speaker; they follow it and are kept.
        openStep(editor, R.string.volume);
        DiscreteSeekBar master = editor.findViewById(R.id.volumeSlider);
        // Dragging the master bar opens the popup with one volume row per speaker.
        drag(master, 60);
        View popup = popup();
        assertNotNull("the speaker volume popup", popup);
        layout(popup);
        assertNotNull(AppRun.findText(popup, "Kitchen"));
        assertNotNull(AppRun.findText(popup, "Living Room"));
        // On timeout the error adds the per-speaker volumes, the rule's volume and the bar's
        // progress to the failure message.
        try {
            AppRun.waitFor("the speaker volumes", 5000, () -> speakerVolumes(sms).equals(List.of(60L, 60L)));
        } catch (AssertionError e) {
            throw new AssertionError(speakerVolumes(sms) + " " + rule("co.renvivex.sms").getVolume() + " " + master.getProgress(), e);
        }
        // The rule's own volume follows the master bar, as well as the per-speaker rows.
        assertEquals(60, rule("co.renvivex.sms").getVolume());
        // A speaker marked ignored stays ignored when the master bar moves again.
        ((View) AppRun.findText(popup(), "Kitchen").getParent().getParent()).findViewById(R.id.doNothingButton).performClick();
        drag(master, 80);
        // After the bar moves to 80, one speaker follows it and the ignored one reads 0.
        AppRun.waitFor("the other speaker's volume", 5000, () -> speakerVolumes(sms).contains(80L));
        assertTrue(speakerVolumes(sms).toString(), speakerVolumes(sms).contains(0L));

        openStep(editor, R.string.idle);
        editor.findViewById(R.id.idleOnly).performClick();
        openStep(editor, R.string.DoNotDisturb);
        editor.findViewById(R.id.enable_donotdisturb).performClick();
        // 21:30 and 6:45 are entered on the 24-hour clock; the label shows 21:30 as "9:30 PM".
        pickTime(editor, R.id.text_begin_time, 21, 30);
        pickTime(editor, R.id.text_end_time, 6, 45);
        assertEquals("9:30 PM", ((TextView) editor.findViewById(R.id.text_begin_time)).getText().toString());

        openStep(editor, R.string.test);
        // The test step's play icon starts the broadcast service with the SMS rule's key.
        editor.findViewById(R.id.play_icon).performClick();
        Intent test = startedService(BroadcastMsgIntentService.class);
        assertEquals("co.renvivex.sms", test.getStringExtra(Constants.MSGINTENT_PKGNAME));

        // Back saves the form; closing the screen sends it to the backend.
        editor.onBackPressed();
        // Back finishes the editor; destroying it is what sends the rule to the backend, so the
        // wait keys on the voice message arriving.
        assertTrue(editor.isFinishing());
        opened.pause().stop().destroy();
        AppRun.waitFor("the rule in the backend", 10000, () -> spoken.equals(
                backendRule(account, sms).has("voiceMsg") ? backendRule(account, sms).get("voiceMsg").getAsString() : null));
        JsonObject stored = backendRule(account, sms);
        // 80 is the master bar's last value, and filter 2 is MY_CONTACTS.
        assertEquals(80, stored.get("volume").getAsInt());
        assertEquals(2, stored.get("filter").getAsInt());
        assertTrue(stored.get("idleOnly").getAsBoolean());
        assertTrue(stored.get("dndEnabled").getAsBoolean());
        assertFalse(stored.get("toneEnabled").getAsBoolean());

        // Reopened, every step shows what was saved.
        rows(main).get("Text messages").findViewById(R.id.list_item_layout).performClick();
        opened = started(NotificationDetailActivity.class);
        editor = opened.get();
        // The reopened editor reads every step back from what was stored.
        assertEquals(2, ((Spinner) editor.findViewById(R.id.filterSelect)).getSelectedItemPosition());
        tones = editor.findViewById(R.id.toneSelect);
        assertEquals(position(tones, "Chime"), tones.getSelectedItemPosition());
        assertFalse(((CompoundButton) editor.findViewById(R.id.toneEnable)).isChecked());
        assertEquals(spoken, ((TextView) editor.findViewById(R.id.voiceMsg)).getText().toString());
        assertTrue(((CompoundButton) editor.findViewById(R.id.voiceEnable)).isChecked());
        assertEquals(80, ((DiscreteSeekBar) editor.findViewById(R.id.volumeSlider)).getProgress());
        assertTrue(((CompoundButton) editor.findViewById(R.id.idleOnly)).isChecked());
        assertTrue(((CompoundButton) editor.findViewById(R.id.enable_donotdisturb)).isChecked());
        assertEquals("9:30 PM", ((TextView) editor.findViewById(R.id.text_begin_time)).getText().toString());
        assertEquals("6:45 AM", ((TextView) editor.findViewById(R.id.text_end_time)).getText().toString());

        // The tone list ends with a link to the tone store.
        int footer = tones.getAdapter().getCount() - 1;
        tones.getAdapter().getDropDownView(footer, null, tones).performClick();
        // Clicking the footer starts StoreActivity and finishes the editor.
        assertNotNull(AppRun.startedIntent(bralelix.renvivex.tonestore.StoreActivity.class, 5000));
        assertTrue(editor.isFinishing());
        opened.pause().stop().destroy();

        // Delete: the rule from the earlier phone goes, here and in the backend.
        long chat = rule(CHAT + ":Alice").getId();
        rows(main).get("Chat: Alice").findViewById(R.id.list_item_layout).performClick();
        opened = started(NotificationDetailActivity.class);
        editor = opened.get();
        androidx.appcompat.widget.Toolbar toolbar = editor.findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // -1 accepts the latest showing dialog, whatever it holds.
        Dialog confirm = dialogWith(-1);
        AppRun.findText(confirm.getWindow().getDecorView(), editor.getString(R.string.delete)).performClick();
        NotificationDetailActivity deleting = editor;
        AppRun.waitFor("the delete", 10000, deleting::isFinishing);
        assertEquals(null, rule(CHAT + ":Alice"));
        // backendRule returns a status-only object when no backend rule has the id, so a missing
        // localId means the rule is gone there.
        assertFalse(backendRule(account, chat).has("localId"));
        AppRun.waitFor("the list without the rule", 5000, () -> !rows(main).containsKey("Chat: Alice"));
        opened.pause().stop().destroy();
    }

    @Test
    public void aSpeakerVolumeRowViewReusedForAnotherSpeakerFollowsThatSpeaker() {
        Database db = Database.getInstance(app);
        // CreateNotification returns the new row's id, which is then read back as a rule.
        Notification rule = db.getNotificationById(db.CreateNotification(new Notification(-1L, CHAT), false));
        rule.setVolume(40);
        // Two speakers on the rule with volumes of 20 and 60, while the rule itself is at 40.
        for (String[] row : new String[][]{{"uuid:kitchen", "Kitchen", "20"}, {"uuid:living", "Living Room", "60"}}) {
            bralelix.renvivex.model.Speaker speaker = new bralelix.renvivex.model.Speaker();
            speaker.setId(row[0]);
            speaker.setRoomName(row[1]);
            bralelix.renvivex.model.Speaker.insertSpeaker(speaker, false, db);
            bralelix.renvivex.model.Volume volume = new bralelix.renvivex.model.Volume();
            volume.setSpeakerId(row[0]);
            volume.setNotificationId(rule.getId());
            volume.setVolume(Long.parseLong(row[2]));
            bralelix.renvivex.model.Volume.insertVolume(volume, false, db);
        }
        // Views are inflated with the app theme so the adapter's layout can be built.
        android.content.Context themed = new android.view.ContextThemeWrapper(app, R.style.AppTheme);
        io.reactivex.processors.PublishProcessor<Integer> master = io.reactivex.processors.PublishProcessor.create();
        android.widget.ListView list = new android.widget.ListView(themed);
        // The adapter is given the volume rows, a master bar, the master's value stream and the
        // rule.
        list.setAdapter(new bralelix.renvivex.controller.SpeakerVolumeCursorAdaptor(themed,
                bralelix.renvivex.model.Volume.fetchVolumesByNotificationIdAndNetwork(rule.getId(), db),
                new DiscreteSeekBar(themed), master, rule));
        layout(list);

        // The list reuses the first row's view for the second speaker; the master goes halfway up
        // from 40: the second speaker's 60 becomes 80 (the first's 20 would become 60).
        View reused = list.getAdapter().getView(1, list.getChildAt(0), list);
        master.onNext(70);
        // The pause lets the master's new value reach the row before its slider is read.
        pause(300);
        assertEquals(80, ((DiscreteSeekBar) reused.findViewById(R.id.volumeSlider)).getProgress());
    }

    @Test
    public void editorStartedThroughItsHelperOpensTheGivenRule() throws Exception {
        MainActivity main = mainScreen("helper@example.com");
        NotificationDetailActivity.startNotificationDetailActivity(main, rule("co.renvivex.sms").getId());
        NotificationDetailActivity editor = started(NotificationDetailActivity.class).get();
        assertEquals("Text messages", ((TextView) editor.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void filterSwitchesStoreTheKeysTheListenerLooksUp() {
        long id = Database.getInstance(app).CreateNotification(new Notification(-1L, CHAT + ":Alice:Lunch?"), false);
        NotificationDetailActivity.launchActivity(app, id, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationDetailActivity editor = started(NotificationDetailActivity.class).get();
        // A new rule keyed package:title:text starts with both the title and the text switch on.
        SwitchCompat title = editor.findViewById(R.id.titleSwitch);
        SwitchCompat text = editor.findViewById(R.id.textSwitch);
        assertTrue(title.isChecked() && text.isChecked());

        // Each stored key is the one the listener builds for the notifications the filter should catch.
        title.performClick();
        // Each pair uses a title or text different from the rule's wherever that part is no longer
        // matched, showing that the stored key leaves it out.
        assertEquals(NotificationListener.getPkgNameAndTextName(params("Bob", "Lunch?")), key(id));
        title.performClick();
        assertEquals(NotificationListener.getPkgNameAndTitleAndTextName(params("Alice", "Lunch?")), key(id));
        text.performClick();
        assertEquals(NotificationListener.getPkgNameAndTitleName(params("Alice", "Dinner?")), key(id));
        title.performClick();
        assertEquals(NotificationListener.getPkgName(params("Bob", "Dinner?")), key(id));
        title.performClick();
        assertEquals(NotificationListener.getPkgNameAndTitleName(params("Alice", "Dinner?")), key(id));
        title.performClick();
        text.performClick();
        assertEquals(NotificationListener.getPkgNameAndTextName(params("Bob", "Lunch?")), key(id));
        text.performClick();
        assertEquals(NotificationListener.getPkgNameName(params("Bob", "Dinner?")), key(id));
    }

    // --------------------------------------------------------------------------------- helpers

    private static NotificationListener.NotificationParams params(String title, String text) {
        // Every set of parameters uses the Chat package, the app the rule in the filter test
        // belongs to.
        NotificationListener.NotificationParams params = new NotificationListener.NotificationParams();
        params.setPackageName(CHAT);
        params.setTitle(title);
        params.setText(text);
        return params;
    }

    private String key(long id) {
        // The rule's pkgName column holds the lookup key, which the filter switches rewrite.
        return Database.getInstance(app).getNotificationById(id).getPkgName();
    }

    private void speakers() throws Exception {
        SonosSpeakerServer kitchen = new SonosSpeakerServer("Kitchen").start();
        SonosSpeakerServer living = new SonosSpeakerServer("Living Room").start();
        System.setProperty(SonosSpeakerServer.SPEAKERS_PROPERTY, SonosSpeakerServer.speakersProperty(kitchen, living));
        // Marks the network as up so the app's speaker search can reach the two servers.
        AppRun.network(true);
    }

    /** The user turns the speaker service on from the status panel. */
    private static void enable(MainActivity main) {
        StatusFragment status = (StatusFragment) main.getSupportFragmentManager().findFragmentById(R.id.StatusFragment);
        status.getStatusObserver().getTextButton().performClick();
        // Waits until the service is on and MainService lists both speakers.
        AppRun.waitFor("the speakers", 20000, () -> MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled
                && AppRun.service(MainService.class).getDevices().size() == 2);
    }

    /** The user taps a step's title to open it. */
    private static void openStep(NotificationDetailActivity editor, int title) {
        // A step's title text sits two levels below its clickable header.
        View header = (View) AppRun.findText(editor.getWindow().getDecorView(), editor.getString(title)).getParent().getParent();
        header.performClick();
        layout(editor.getWindow().getDecorView());
    }

    private static int position(Spinner spinner, String toneName) {
        // The last adapter item is the store footer and is not a cursor row, so the loop stops
        // before it.
        for (int i = 0; i < spinner.getAdapter().getCount() - 1; i++) {
            android.database.Cursor c = (android.database.Cursor) spinner.getAdapter().getItem(i);
            if (toneName.equals(c.getString(c.getColumnIndexOrThrow("tone_name")))) {
                return i;
            }
        }
        throw new AssertionError("no tone " + toneName);
    }

    private List<Long> speakerVolumes(long notificationId) {
        List<Long> volumes = new java.util.ArrayList<>();
        // Volumes for the rule on the current network, in cursor order; the cursor is closed after
        // reading.
        try (android.database.Cursor c = bralelix.renvivex.model.Volume.fetchVolumesByNotificationIdAndNetwork(notificationId, Database.getInstance(app))) {
            while (c.moveToNext()) {
                volumes.add(bralelix.renvivex.model.Volume.cursorToVolume(c).getVolume());
            }
        }
        return volumes;
    }

    /** A finger on the bar's thumb, moved to the value and lifted. */
    private static void drag(DiscreteSeekBar bar, int to) {
        // Five moves 50 ms apart, each at start + (to - start) * i / 5 in integer steps: from 40
        // to 60 they fall at 44, 48, 52, 56 and 60.
        int start = bar.getProgress();
        float y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x(bar, start), y, 0));
        for (int i = 1; i <= 5; i++) {
            // The window may be laid out again while the finger moves: positions follow the bar.
            float x = x(bar, start + (to - start) * i / 5);
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            pause(60);
        }
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x(bar, to), y, 0));
        pause(100);
    }

    private static float x(DiscreteSeekBar bar, int value) {
        // Maps a value to a pixel inside the padding: with a width of 400 and max 100, the value
        // 60 sits at left padding + 240.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        return bar.getPaddingLeft() + width * value / (float) bar.getMax();
    }

    /** Lets time pass: frames are drawn (windows laid out) while background work runs. */
    private static void pause(long millis) {
        // Idles the main looper 17 ms at a time until the wall clock passes the end; the limit
        // allows 5 s more than the pause itself.
        long end = System.currentTimeMillis() + millis;
        AppRun.waitFor("a pause", millis + 5000, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            return System.currentTimeMillis() >= end;
        });
    }

    /** The speaker volume popup window, if one is showing. */
    private static View popup() {
        // Scans every window root, popup windows included, for the speaker volume list.
        for (View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(R.id.speaker_volume_list) != null) {
                return view;
            }
        }
        return null;
    }

    /** The user taps a time label, picks the time on the clock and confirms. */
    private static void pickTime(NotificationDetailActivity editor, int label, int hour, int minute) {
        editor.findViewById(label).performClick();
        // Pending transactions run first, so the picker fragment is added before the search; the
        // last added match wins.
        editor.getSupportFragmentManager().executePendingTransactions();
        TimePickerDialog picker = null;
        for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimePickerDialog && f.isAdded()) {
                picker = (TimePickerDialog) f;
            }
        }
        assertNotNull("the time picker", picker);
        // The clock face: the hour, then the minute, are set where the user taps.
        ((com.wdullaer.materialdatetimepicker.time.RadialPickerLayout) picker.getDialog()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(hour, minute));
        // OK applies the time, and the wait until no picker fragment is left makes sure the dialog
        // has closed.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppRun.waitFor("the picker closed", 5000, () -> editor.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof TimePickerDialog));
    }

    /** The start of this service the app asked for, taken before the system delivers it. */
    private Intent startedService(Class<?> type) {
        Intent intent;
        // Starts of other services are taken off the queue and dropped while searching.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no start of " + type.getSimpleName());
    }

    /** First run to the main screen, then the Notifications tab with its rules listed. */
    private MainActivity mainScreen(String account) throws Exception {
        System.setProperty("renvivex.signin.account", account);
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.notificationRecyclerView);
        // More than four rows means the list holds more than the four default rules.
        AppRun.waitFor("the rules list", 20000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
        return main;
    }

    private static void layout(View root) {
        // A fixed 480 by 8000 size is tall enough that every row is laid out as a child of the
        // list.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 8000);
    }

    /** The rows of a list by their label, after a layout pass. */
    private static Map<String, View> rows(View root, RecyclerView list) {
        // A single waitFor turn with an always-true condition comes before the layout pass.
        AppRun.waitFor("a turn", 1, () -> true);
        layout(root);
        // Keyed by label text in list order; children without an app_label are skipped, and equal
        // labels keep the later row.
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.app_label);
            if (label != null) {
                rows.put(label.getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    private static Map<String, View> rows(MainActivity main) {
        return rows(main.getWindow().getDecorView(), main.findViewById(R.id.notificationRecyclerView));
    }

    private static View switchOf(MainActivity main, String label) {
        return rows(main).get(label).findViewById(R.id.status_switch);
    }

    private Notification rule(String key) {
        // Looks the rule up by its key; after a delete the test expects null here.
        return Database.getInstance(app).fetchNotificationByPkgName(key);
    }

    /** The last dialog shown that holds this view. */
    private static Dialog dialogWith(int id) {
        // Searches the newest dialogs first and considers only those still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && (id == -1 || shown.get(i).findViewById(id) != null)) {
                return shown.get(i);
            }
        }
        return null;
    }

    private String keys() {
        List<String> keys = new java.util.ArrayList<>();
        // All stored rule keys as one string, for failure messages.
        try (android.database.Cursor c = Database.getInstance(app).fetchAllNotifications()) {
            while (c.moveToNext()) {
                keys.add(c.getString(c.getColumnIndexOrThrow("note_pkg_name")));
            }
        }
        return keys.toString();
    }

    private static JsonObject backendRule(String account, long localId) {
        // Finds the backend rule whose localId equals the local row's id.
        for (JsonObject n : AppRun.backend.notifications(account)) {
            if (n.get("localId").getAsLong() == localId) {
                return n;
            }
        }
        JsonObject none = new JsonObject();
        // When no rule matches, an object with status false is returned, so status checks read
        // false and has("localId") is false.
        none.addProperty("status", false);
        return none;
    }

    /** A rule the user saved from an earlier phone: Chat messages titled Alice. */
    private static void putChatRuleFromAnEarlierPhone(String account) throws Exception {
        JsonObject rule = new JsonObject();
        // Fields are sent as the backend record stores them, some numbers as strings.
        rule.addProperty("localId", "40");
        rule.addProperty("pkgName", CHAT + ":Alice");
        rule.addProperty("status", true);
        rule.addProperty("toneId", "-1");
        rule.addProperty("toneEnabled", true);
        rule.addProperty("voiceEnabled", true);
        rule.addProperty("voiceMsg", "Alice wrote");
        rule.addProperty("idleOnly", false);
        rule.addProperty("volume", "30");
        rule.addProperty("filter", "0");
        rule.addProperty("dndEnabled", false);
        rule.addProperty("user", account);
        // A PUT of the JSON to the backend's notification API; the test fails unless the backend
        // answers 200.
        HttpURLConnection c = (HttpURLConnection) new URL(AppRun.backend.apiRoot() + "notificationApi/v2/notification").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(rule.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the package manager a label for the app, and the icon is a plain
        // color drawable.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.ColorDrawable(0xFF3366CC));
    }

    /** What the user does in the system settings: lets the app's listener read notifications. */
    private void grantNotificationAccess() {
        // The secure setting lists the listener's flattened component name as the one app allowed
        // to read notifications.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new android.content.ComponentName(app, NotificationListener.class).flattenToString());
    }

    /** The permission request the activity made, if any. */
    private static ShadowActivity.IntentForResult permissionRequest(Activity activity) {
        ShadowActivity.IntentForResult request;
        // Activities started for a result that are not permission requests are taken off the queue
        // and dropped.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (request.intent.hasExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) {
                return request;
            }
        }
        return null;
    }

    /** The system's permission dialog: the user grants (or denies) what the app asked for. */
    private String[] answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = permissionRequest(activity);
        assertNotNull("a permission request", request);
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Every requested permission gets the same answer.
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granted permissions are also given to the application, so later permission checks
            // agree with the answer.
            shadowOf(app).grantPermissions(names);
        }
        // The result carries the names and results under the extras the permission request uses,
        // and is delivered back to the activity.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return names;
    }

    private StatusBarNotification posted(String pkg, String title, String text) {
        // A notification on channel "c" with the given title and text, posted now with id 1 under
        // the test's user.
        android.app.Notification n = new android.app.Notification.Builder(app, "c")
                .setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    /** What ItemTouchHelper does when the user swipes a row away. */
    private static void swipe(RecyclerView list, View row) throws Exception {
        ItemTouchHelper helper = null;
        // Takes the ItemTouchHelper attached to the list as an item decoration.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        // The helper's private callback is read by reflection, and onSwiped is called with the
        // row's view holder, as a left swipe would trigger it.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
    }

    /** The next activity the app started, built by the system, with its lifecycle at hand. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        // Waits up to 5 s for the intent the app started for this activity, builds the activity
        // from it and runs it through setup.
        return Robolectric.buildActivity(type, AppRun.startedIntent(type, 5000)).setup();
    }
}
