/*
 * Exercises the tone store screen under Robolectric against AppRun's backend. Each test signs in
 * through a first run, opens StoreActivity from the launch the main screen made, and lays its
 * window out so the lists on the three pages bind cards. Pages are found by fragment type, counted
 * by itemCount and their cards fetched by card, with waits polling until background loads land.
 * Uploads go through pick, which answers the file chooser with a content URI that Picked serves
 * from the cache folder. tearDown closes the opened store and clears the crash handler and
 * media-player listener the tests install.
 */
package bralelix.renvivex.tonestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.StandInStore;
import com.google.gson.JsonObject;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import bralelix.renvivex.AnnouncementTriggersTest;
import bralelix.renvivex.AppRun;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.MainService;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.networkRequests.ToneManager;
import co.renvivex.bralelix.R;

/** The tone store's tabs, buying and getting a tone, uploading an own tone. */
@RunWith(RobolectricTestRunner.class)
public class ToneStoreTest {

    /**
     * The store opened by openStore, kept so tearDown can close it; tests that close it themselves
     * set it to null first.
     */
    private static ActivityController<StoreActivity> opened;

    @Before
    public void setUp() throws Exception {
        AppRun.startServers();
        AppRun.resetApp();
        StandInStore.reset();
    }

    /** Leaves the store, so its lists stop observing what late background work posts. */
    @After
    public void tearDown() {
        if (opened != null) {
            opened.pause().stop().destroy();
            opened = null;
        }
        // Drops the handler that crashes installed, so a later test's errors are not collected
        // into an old list.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void tabsListTheBackendsTones() throws Exception {
        String email = "tabs@example.com";
        // A purchase of Harp and the user tone Rain are posted to the backend before the store
        // opens, so the purchased and upload pages each list one.
        post("purchasedToneApi/v1/purchasedtone", "{\"toneId\":\"" + id("Harp") + "\",\"user\":\"" + email + "\"}");
        post("userToneEndpointApi/v1/usertone", "{\"emailAccount\":\"" + email + "\",\"toneName\":\"Rain\",\"url\":\"" + AppRun.backend.storageUrl() + "/user_tones/" + email + "/Rain.mp3\"}");
        StoreActivity store = openStore(email);

        assertEquals(AppRun.backend.paidTones().size(), itemCount(store, 0));
        assertEquals(1, itemCount(store, 1));
        assertEquals(1, itemCount(store, 2));

        // The preview plays the tone's blob from the backend.
        String blob = AppRun.backend.url() + "serve?blob-key=" + AppRun.backend.paidTones().get(0).get("blobKey").getAsString();
        // The media player needs info for the blob address, here 1000 ms long, before it can play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(blob), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageView play = ((StoreRecyclerViewAdapter.ViewHolder) card(store, 0)).playIcon;
        play.performClick();
        // A playing preview shows the pause drawable on its icon.
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buyingAsOrdinaryUserEndsUnpaidAndClosesTheDialog() throws Exception {
        String email = "buyer@example.com";
        StoreActivity store = openStore(email);
        RecyclerView.ViewHolder card = card(store, 0);

        ((StoreRecyclerViewAdapter.ViewHolder) card).buyButton.performClick();
        // The progress dialog is up right after the tap and must close on its own within 10
        // seconds.
        assertTrue(store.getPurchaseProgressDialog().isShowing());
        AppRun.waitFor("the purchase to end", 10000, () -> !store.getPurchaseProgressDialog().isShowing());

        // Afterwards the balance reads 25, and the backend holds no purchase for this address.
        assertEquals(25, PersistentStorage.retrieveRemainingBalance(store));
        assertTrue(AppRun.backend.purchases(email).isEmpty());
    }

    @Test
    public void unlimitedMemberGetsToneFreeIntoTheTonesTable() throws Exception {
        String email = "member@example.com";
        // The account is stored on the backend as an unlimited member before sign-in.
        StoreActivity store = openStore(unlimited(email));
        String firstName = AppRun.backend.paidTones().get(0).get("name").getAsString();
        // The first shop tone is absent locally before buying, so finding it afterwards shows that
        // the buy stored it.
        assertNull(Database.getInstance(store).fetchToneByName(firstName));

        ((StoreRecyclerViewAdapter.ViewHolder) card(store, 0)).buyButton.performClick();
        AppRun.waitFor("the free tone", 20000, () -> !store.getPurchaseProgressDialog().isShowing());

        List<JsonObject> bought = AppRun.backend.purchases(email);
        // There is exactly one purchase record, and it holds the first tone's id.
        assertEquals(1, bought.size());
        assertEquals(id(firstName), bought.get(0).get("toneId").getAsLong());
        assertNotNull(Database.getInstance(store).fetchToneByName(firstName));
        AppRun.waitFor("the purchased tab", 10000, () -> itemCount(store, 1) == 1);
    }

    @Test
    public void uploadRefusesLargeFilesAndUsedNamesThenListsTheNewTone() throws Exception {
        String email = "uploader@example.com";
        // A file named Rain already sits in this user's storage folder, so Rain counts as a used
        // name.
        AppRun.backend.putStorageFile("user_tones/" + email + "/Rain.mp3", new byte[]{1});
        StoreActivity store = openStore(unlimited(email));
        // Registers Picked under its authority so the URIs that pick hands back resolve.
        Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);

        // At 5,000,001 bytes, one over five million, the file is refused with a snack before any
        // dialog opens.
        pick(store, big());
        AppRun.waitFor("the too-large snack", 5000, () -> AppRun.findText(store.getWindow().getDecorView(),
                store.getString(R.string.file_too_large_text)) != null);

        pick(store, small());
        AppRun.waitFor("the upload dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tone_name) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View save = dialog.findViewById(R.id.save_button);
        ((EditText) dialog.findViewById(R.id.tone_name)).setText("Rain");
        save.performClick();
        AppRun.waitFor("the name-used snack", 10000, () -> AppRun.findText(dialog.getWindow().getDecorView(),
                store.getString(R.string.name_already_used)) != null);
        // A refused name leaves the save button visible and writes no user tone record.
        assertEquals(View.VISIBLE, save.getVisibility());
        assertTrue(AppRun.backend.userTones(email).isEmpty());

        ((EditText) dialog.findViewById(R.id.tone_name)).setText("Thunder");
        save.performClick();
        // With a free name the upload finishes: the upload page lists one tone, the dialog closes,
        // and both the record and the stored file exist.
        AppRun.waitFor("the upload", 20000, () -> itemCount(store, 2) == 1);
        assertFalse(dialog.isShowing());
        assertEquals("Thunder", AppRun.backend.userTones(email).get(0).get("toneName").getAsString());
        assertNotNull(AppRun.backend.storageFile("user_tones/" + email + "/Thunder.mp3"));

        // A tone sync (as a push starts it) keeps the upload in the tones table under its
        // address, which serves the file the speakers play.
        ToneManager.syncTones(store).subscribe();
        Tone[] synced = new Tone[1];
        AppRun.waitFor("the synced upload", 20000, () -> (synced[0] = Database.getInstance(store).fetchToneByName("Thunder")) != null);
        String address = AppRun.backend.storageUrl() + "/user_tones/" + email + "/Thunder.mp3";
        assertEquals(address, synced[0].getFileName());
        // Reading the synced address back returns the 2048 bytes that small wrote.
        assertEquals(2048, new URL(address).openStream().readAllBytes().length);
    }

    @Test
    public void uploadWithoutANameClosesThePickedFileAndKeepsTheTitleThenLeavingReleasesThePreview() throws Exception {
        String email = "untitled@example.com";
        StoreActivity store = openStore(unlimited(email));
        Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
        pick(store, small());
        AppRun.waitFor("the upload dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tone_name) != null);
        // By the time the dialog shows, the descriptor Picked handed out is no longer valid, so
        // the app has closed the picked file.
        assertFalse(Picked.lastOpened.getFileDescriptor().valid());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog previews from MainService's temporary audio path, so media info is registered
        // for that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainService.getTempAudioFilePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every media player created is recorded; after the play tap, the last one is the preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        dialog.findViewById(R.id.play_button).performClick();
        MediaPlayer preview = players.get(players.size() - 1);
        // The name is left empty, so the file's title tag names the stored object and the record.
        dialog.findViewById(R.id.save_button).performClick();
        AppRun.waitFor("the upload", 20000, () -> itemCount(store, 2) == 1);
        JsonObject record = AppRun.backend.userTones(email).get(0);
        String url = record.get("url").getAsString();
        // The tone name is not known in advance, so the expected address is built from the
        // record's own toneName.
        assertEquals(AppRun.backend.storageUrl() + "/user_tones/" + email + "/" + record.get("toneName").getAsString() + ".mp3", url);
        assertNotNull(AppRun.backend.storageFile(url.substring(AppRun.backend.storageUrl().length() + 1)));

        opened.pause().stop().destroy();
        opened = null;
        // Closing the store must have released the preview player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }

    @Test
    public void rebindingRowsReleasesTheirPreviewPlayers() throws Exception {
        String email = "rebind@example.com";
        String rain = AppRun.backend.storageUrl() + "/user_tones/" + email + "/Rain.mp3";
        // Rain is added straight to the backend so the upload page has a row to preview.
        AppRun.backend.addUserTone(email, "Rain", rain);
        StoreActivity store = openStore(email);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(blob(0)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rain), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Page 0 previews paid tone 0 and page 2 previews Rain. After each tap the list is rebound
        // and laid out, and the player that tap created must have reached END.
        for (int page : new int[]{0, 2}) {
            ((StoreRecyclerViewAdapter.ViewHolder) card(store, page, 0)).playIcon.performClick();
            MediaPlayer playing = players.get(players.size() - 1);
            list(store, page).getAdapter().notifyDataSetChanged();
            layout(store);
            assertEquals("page " + page, ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        }
    }

    @Test
    public void unreadableToneFilesLeaveTheStoreRunning() throws Exception {
        List<Throwable> crashes = crashes();
        for (int i = 0; i < AppRun.backend.paidTones().size(); i++) {
            // Every paid tone's blob makes metadata reading throw IllegalArgumentException.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(blob(i)), new IllegalArgumentException("unreadable"));
        }
        StoreActivity store = openStore("unreadable@example.com");
        // Waiting for the first card makes the list bind, and the settle that follows lets any
        // late error surface.
        card(store, 0, 0);
        settle();
        assertEquals(List.of(), crashes);
    }

    @Test
    public void buyingOfflineSaysSoAndClosesTheDialog() throws Exception {
        StoreActivity store = openStore("offline@example.com");
        RecyclerView.ViewHolder card = card(store, 0, 0);
        // The active network is removed after the card is bound, so the buy tap finds the device
        // offline.
        shadowOf(store.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ((StoreRecyclerViewAdapter.ViewHolder) card).buyButton.performClick();
        AppRun.waitFor("the no-internet snack", 5000, () -> AppRun.findText(store.getWindow().getDecorView(),
                store.getString(R.string.no_internet_string)) != null);
        // On the offline path the progress dialog is hidden as well.
        assertFalse(store.getPurchaseProgressDialog().isShowing());
    }

    @Test
    public void leavingBeforeTheConnectivityCheckEndsLeavesTheAppRunning() throws Exception {
        List<Throwable> crashes = crashes();
        System.setProperty("renvivex.signin.account", "leaving@example.com");
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        // The store is launched from the main screen as the app does, and the store is then built
        // from the intent that launch started.
        StoreActivity.launchActivity(main, 0);
        // A slow network: the store's background work waits until the screen is gone.
        CountDownLatch slow = new CountDownLatch(1);
        // One task blocked on the latch occupies the single network thread, so store work sent to
        // it cannot start.
        ExecutorService network = Executors.newSingleThreadExecutor();
        network.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Once let go, the held work starts its own work on the real io threads: waiting on the
        // one held thread would wait on itself.
        RxJavaPlugins.setIoSchedulerHandler(io -> slow.getCount() > 0 ? Schedulers.from(network) : io);
        try {
            // The store is set up and then paused, stopped and destroyed while its io work is
            // still held.
            Robolectric.buildActivity(StoreActivity.class, AppRun.startedIntent(StoreActivity.class, 5000))
                    .setup().pause().stop().destroy();
        } finally {
            // Releasing the latch lets the held work run after the screen is gone. Resetting the
            // plugins in finally gives later tests the normal io scheduler even if the build
            // throws.
            slow.countDown();
            RxJavaPlugins.reset();
        }
        settle();
        network.shutdown();
        // After settling, no error may have reached the main thread unhandled.
        assertEquals(List.of(), crashes);
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in as email on a first run and opens the store as the app does. */
    private static StoreActivity openStore(String email) throws IOException {
        System.setProperty("renvivex.signin.account", email);
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        StoreActivity.launchActivity(main, 0);
        opened = Robolectric.buildActivity(StoreActivity.class, AppRun.startedIntent(StoreActivity.class, 5000)).setup();
        StoreActivity store = opened.get();
        // Laying the window out gives the lists a size, so they bind cards.
        layout(store);
        return store;
    }

    private static String unlimited(String email) {
        JsonObject record = new JsonObject();
        record.addProperty("emailAddress", email);
        // The record grants ten thousand notifications and unlimited membership, and the address
        // is returned so the call can wrap openStore's argument.
        record.addProperty("remainingNotifications", 10000);
        record.addProperty("unlimitedMember", true);
        AppRun.backend.putUser(record);
        return email;
    }

    private static long id(String toneName) {
        return AppRun.backend.toneByName(toneName).get("id").getAsLong();
    }

    /**
     * Measures and lays out the window at exactly 480 by 2000 pixels, so RecyclerViews have room
     * and bind the cards that fit.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
    }

    /** The list of the store page at position (0 shop, 1 purchased, 2 upload). */
    private static RecyclerView list(StoreActivity store, int position) {
        // Position 2 picks UploadToneFragment; any other position picks the ShopTonesFragment of
        // type Shop for 0, and of type Purchased otherwise.
        androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment) store.getSupportFragmentManager()
                .getFragments().stream().filter(f -> position == 2 ? f instanceof UploadToneFragment
                        : f instanceof ShopTonesFragment && ((ShopTonesFragment) f).getType()
                        == (position == 0 ? ShopTonesFragment.ToneFragmentType.Shop : ShopTonesFragment.ToneFragmentType.Purchased))
                .findFirst().orElse(null);
        // Returns null until the fragment exists and has a view, which the polls wait through.
        return page == null || page.getView() == null ? null
                : page.getView().findViewById(position == 2 ? R.id.uploaded_tones_listview : R.id.tones_recycler_view);
    }

    private static int itemCount(StoreActivity store, int position) {
        // The count starts at -1, and the assignment inside the condition records the real count.
        // Since a count is never negative, the wait ends as soon as an adapter exists, and an
        // empty list gives 0.
        int[] count = {-1};
        AppRun.waitFor("the list of page " + position, 15000, () -> {
            RecyclerView list = list(store, position);
            return list != null && list.getAdapter() != null && (count[0] = list.getAdapter().getItemCount()) >= 0;
        });
        return count[0];
    }

    private static RecyclerView.ViewHolder card(StoreActivity store, int index) {
        return card(store, 0, index);
    }

    private static RecyclerView.ViewHolder card(StoreActivity store, int page, int index) {
        // Waits first for the page's list to have an adapter.
        itemCount(store, page);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        AppRun.waitFor("a bound card", 5000, () -> {
            // Each poll lays the window out again, so cards for newly loaded items get bound.
            layout(store);
            return (holder[0] = list(store, page).findViewHolderForAdapterPosition(index)) != null;
        });
        return holder[0];
    }

    /** The address the store previews and reads the paid tone at index from. */
    private static String blob(int index) {
        // Built from the backend's root and the tone's blobKey; this is the same address the tab
        // test registers by hand.
        return AppRun.backend.url() + "serve?blob-key=" + AppRun.backend.paidTones().get(index).get("blobKey").getAsString();
    }

    /** Collects what would end the app: an error that reaches the main thread with no handler. */
    private static List<Throwable> crashes() {
        List<Throwable> crashes = new ArrayList<>();
        // The handler is set on the test's own thread, which is the main thread Robolectric runs
        // the app on.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    /** Lets background work end and the main thread take what it posted. */
    private static void settle() throws InterruptedException {
        // A real one-second sleep gives background threads time, and then the main looper runs
        // what they posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File big() throws IOException {
        return file("big.mp3", 5_000_001);
    }

    private static File small() throws IOException {
        return file("small.mp3", 2048);
    }

    /**
     * Writes size zero bytes to a cache file, replacing any earlier file of that name.
     */
    private static File file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Taps the upload button and answers the file chooser with file. */
    private static void pick(StoreActivity store, File file) {
        View upload = store.findViewById(R.id.upload_button);
        upload.performClick();
        ShadowActivity.IntentForResult request = shadowOf(store).getNextStartedActivityForResult();
        assertNotNull("the file chooser", request);
        Intent picked = new Intent().setData(Uri.parse("content://" + Picked.AUTHORITY + "/" + file.getName()));
        shadowOf(store).receiveResult(request.intent, Activity.RESULT_OK, picked);
    }

    private static void post(String method, String json) throws IOException {
        // Posts the JSON body straight to the backend's API root plus method, and fails the test
        // unless the backend answers 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppRun.backend.apiRoot() + method).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The document provider behind the file chooser's answer: files in the app's cache folder. */
    public static class Picked extends AnnouncementTriggersTest.TestProvider {
        static final String AUTHORITY = "bralelix.renvivex.test.picked";
        /** The descriptor last handed out, to see that the app closed it. */
        static ParcelFileDescriptor lastOpened;

        private File file(Uri uri) {
            // The last path segment names a cache file, so a URI ending in small.mp3 maps to
            // small.mp3 in the cache folder.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Returns one row holding the file's name and byte length, such as small.mp3 and 2048.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file read only and remembers the descriptor for the closing check.
            return lastOpened = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every picked file reports the type audio/mpeg.
            return "audio/mpeg";
        }

    }
}
