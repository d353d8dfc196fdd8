/*
 * These Robolectric tests drive the app from the main screen's drawer to the phone-home screen and
 * on to the backend that AppRun serves. They check that a broadcast carries the chosen text,
 * player, volume, voice gender and user, and costs one credit, and that an empty balance leads to
 * billing instead. They also check that an unreachable backend throws IOException, that the
 * sign-in dialog closes on a redirected address, and that removing the screen mid-request raises
 * no RxJava error. WebView loads nothing under Robolectric, so signInToPlayers fetches the pages
 * over HTTP itself and passes each address to the app's WebViewClient.
 */
package bralelix.renvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import bralelix.renvivex.backend2.sonosControl.model.SonosRemoteBroadcast;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.networkRequests.SonosControlApi;
import bralelix.renvivex.phonehome.PhoneHomeActivity;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;
import co.renvivex.bralelix.R;

/** Phone home from the drawer, Sonos sign-in on the backend's page, remote broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PhoneHomeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with the servers running and the app reset.
        AppRun.startServers();
        AppRun.resetApp();
    }

    @Test
    public void remoteBroadcastReachesBackendAndTakesOneCredit() throws Exception {
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        View root = signInToPlayers(main);
        assertNull("only AUDIO_CLIP players are offered", AppRun.findText(root, "Bedroom"));

        AppRun.findText(root, "Kitchen").performClick();
        ((DiscreteSeekBar) root.findViewById(R.id.volumeSlider)).setProgress(40);
        ((EditText) root.findViewById(R.id.editTextBroadcast)).setText("Dinner is ready");
        // The count is taken before the click so that index before picks out the broadcast this
        // send made, whatever the list already held.
        int before = AppRun.backend.broadcasts().size();
        root.findViewById(R.id.send_button).performClick();

        // Sending does not finish within the click, so this polls the backend's list for up to ten
        // seconds.
        AppRun.waitFor("the broadcast at the backend", 10000, () -> AppRun.backend.broadcasts().size() > before);
        JsonObject sent = AppRun.backend.broadcasts().get(before);
        assertEquals("Dinner is ready", sent.get("broadcastText").getAsString());
        // The JSON array is compared as text, so it must hold exactly one id: the Kitchen
        // player's, picked by the click above.
        assertEquals("[\"RINCON_STANDIN00001:1\"]", sent.get("playerIds").toString());
        assertEquals(40, sent.get("volume").getAsInt());
        assertEquals(VoiceSettingsSharedPrefs.getInstance(main).loadGender(), sent.get("gender").getAsString());
        assertEquals("user@example.com", sent.get("user").getAsString());
        AppRun.waitFor("the snack", 5000, () -> AppRun.findText(root, main.getString(R.string.sent)) != null);
        // With one credit taken, 24 means the first run left a balance of 25.
        assertEquals(24, PersistentStorage.retrieveRemainingBalance(main));
    }

    @Test
    public void zeroBalanceOffersBillingInsteadOfSending() throws Exception {
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        View root = signInToPlayers(main);
        AppRun.findText(root, "Kitchen").performClick();
        ((EditText) root.findViewById(R.id.editTextBroadcast)).setText("Hello");
        // The balance drops to zero only after a player and text are set, so the send itself meets
        // the empty balance.
        PersistentStorage.storeRemainingBalance(0, main);
        int before = AppRun.backend.broadcasts().size();

        root.findViewById(R.id.send_button).performClick();
        clickFillUp(root);
        // Nothing reached the backend, and the balance stays at zero rather than going below it.
        assertEquals(before, AppRun.backend.broadcasts().size());
        assertEquals(0, PersistentStorage.retrieveRemainingBalance(main));

        // The drawer's item offers billing too, and does not open the phone-home screen.
        tapPhoneHome(main);
        // The phone-home screen never opens, so the offer is looked for in the main activity's own
        // window.
        clickFillUp(main.getWindow().getDecorView());
    }

    @Test
    public void anUnreachableBackendIsReportedAsANetworkError() throws Exception {
        String backend = System.getProperty("renvivex.backend.url");
        int closed;
        // Port 0 makes the system pick a free port, and the socket closes when the try ends, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("renvivex.backend.url", "http://127.0.0.1:" + closed + "/");
        try {
            // The property is overwritten before the API is obtained, and the finally block
            // restores it so later tests reach the working backend.
            SonosControlApi api = SonosControlApi.getInstance(request -> { });
            // Both calls must report the failed connection as IOException rather than return an
            // empty result.
            assertThrows(IOException.class, api::getPlayers);
            assertThrows(IOException.class, () -> api.broadcast(new SonosRemoteBroadcast()));
        } finally {
            System.setProperty("renvivex.backend.url", backend);
        }
    }

    @Test
    public void signInPageThatRedirectsOnLoadStillClosesTheProgressDialog() throws Exception {
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        tapPhoneHome(main);
        PhoneHomeActivity home = AppRun.nextActivity(PhoneHomeActivity.class, 5000);
        // Dismisses the welcome dialog before the sign-in button is reachable.
        AppRun.findText(home.getWindow().getDecorView(), home.getString(android.R.string.ok)).performClick();
        // Idling the main looper runs the work the click posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.sign_in_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = home.findViewById(R.id.webview);
        // The newest dialog is the progress dialog that sign-in shows.
        Dialog signingIn = ShadowDialog.getLatestDialog();
        assertTrue(signingIn.isShowing());

        // The page finishes on the address it redirected to, not the one opened.
        shadowOf(web).getWebViewClient().onPageFinished(web, AppRun.backend.url() + "sonos/signin");
        assertFalse(signingIn.isShowing());
    }

    @Test
    public void leavingWhileABroadcastIsUnderWayDropsItsResult() throws Exception {
        MainActivity main = AppRun.firstRunToMainScreen((activity, name) -> { });
        View root = signInToPlayers(main);
        AppRun.findText(root, "Kitchen").performClick();
        ((EditText) root.findViewById(R.id.editTextBroadcast)).setText("Leaving now");
        Context home = root.findViewById(R.id.send_button).getContext();
        while (!(home instanceof Activity)) home = ((ContextWrapper) home).getBaseContext();
        androidx.fragment.app.FragmentManager fragments = ((PhoneHomeActivity) home).getSupportFragmentManager();
        java.util.List<Throwable> errors = new java.util.ArrayList<>();
        // RxJava's global error handler gets errors that no subscriber can take, so a result
        // delivered after the screen is gone would show up here.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            int before = AppRun.backend.broadcasts().size();
            // The backend holds the request while the screen goes away.
            synchronized (AppRun.backend) {
                root.findViewById(R.id.send_button).performClick();
                // The request counts as under way once any thread's stack has a frame inside
                // SonosControlApi.broadcast.
                AppRun.waitFor("the request under way", 10000, () -> Thread.getAllStackTraces().values().stream()
                        .anyMatch(stack -> java.util.Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("broadcast")
                                && frame.getClassName().endsWith("SonosControlApi"))));
                // commitNow removes the nav host fragment at once, still inside the lock, so the
                // screen is gone before the request can finish.
                fragments.beginTransaction().remove(fragments.findFragmentById(R.id.phone_home_nav_host)).commitNow();
            }
            AppRun.waitFor("the broadcast at the backend", 10000, () -> AppRun.backend.broadcasts().size() > before);
            // The pause lets the response come back, and idling then runs any result posted to the
            // main thread, so a late delivery would reach errors.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // "[]" is the text of an empty list: no error may be reported.
            assertEquals("[]", errors.toString());
        } finally {
            // Restores the default handler so the collector does not outlive this test.
            RxJavaPlugins.reset();
        }
    }

    /** Clicks the snackbar's fill-up action and checks that it opens the billing screen. */
    private static void clickFillUp(View root) {
        String fillUp = root.getContext().getString(R.string.fill_up_balance);
        AppRun.waitFor("the billing offer", 10000, () -> AppRun.findText(root, fillUp) != null);
        AppRun.findText(root, fillUp).performClick();
        Intent started;
        // Started intents are drained in order, and a phone-home start before the billing one
        // fails the check.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertTrue("no phone-home screen without credits",
                    !started.getComponent().getClassName().equals(PhoneHomeActivity.class.getName()));
            if (started.getComponent().getClassName().equals(BillingActivity.class.getName())) {
                return;
            }
        }
        // Reached only when the queue empties without a billing start.
        throw new AssertionError("the billing screen was not started");
    }

    /** Taps the drawer's phone-home row (the row, laid out in the drawer's list, holds the click). */
    private static void tapPhoneHome(MainActivity main) {
        ListView list = main.findViewById(R.id.navdrawer_items_list);
        String name = main.getString(R.string.phoneHomeMsg);
        AppRun.waitFor("the drawer's rows", 5000, () -> AppRun.findText(list, name) != null);
        View row = AppRun.findText(list, name);
        // The matched text view need not hold the listener itself, so this climbs to the nearest
        // ancestor that does.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /**
     * From the drawer to the player list: the welcome screen, the Sonos sign-in button, then the
     * sign-in page. A WebView does not load pages here, so this does its part: it loads the
     * sign-in page, submits its form, follows the backend's redirects and asks the app's
     * WebViewClient about each address.
     */
    private static View signInToPlayers(MainActivity main) throws IOException {
        tapPhoneHome(main);
        PhoneHomeActivity home = AppRun.nextActivity(PhoneHomeActivity.class, 5000);
        View root = home.getWindow().getDecorView();
        AppRun.findText(root, home.getString(android.R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.sign_in_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = home.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        WebViewClient client = page.getWebViewClient();
        String url = page.getLastLoadedUrl();
        // The app must open the backend's sign-in path with a query string, which carries the
        // state read below.
        assertTrue(url, url.startsWith(AppRun.backend.url() + "sonos/signin?"));
        HttpURLConnection start = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, start.getResponseCode());
        // The page is fetched directly, as a WebView would, and must contain a form to submit.
        assertTrue(new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<form"));
        Dialog signingIn = ShadowDialog.getLatestDialog();
        assertTrue(signingIn.isShowing());
        // Reports the page as loaded, which is what closes the sign-in dialog.
        client.onPageFinished(web, url);
        assertFalse("the sign-in page closes the dialog", signingIn.isShowing());

        // The form echoes the state parameter from the opened address and names the account to
        // sign in.
        String form = "state=" + URLEncoder.encode(Uri.parse(url).getQueryParameter("state"), StandardCharsets.UTF_8)
                + "&account=" + URLEncoder.encode("sonos-user@example.com", StandardCharsets.UTF_8);
        // The form is posted to the sign-in path without its query.
        url = url.substring(0, url.indexOf('?'));
        // At most five hops are followed, so a redirect loop cannot hang the test.
        for (int hops = 0; hops < 5; hops++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are turned off so that each Location header can be seen and passed to the
            // app's client.
            connection.setInstanceFollowRedirects(false);
            if (form != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
                // Clearing the form means only the first request posts it, and every later hop is
                // a plain GET.
                form = null;
            }
            connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            connection.disconnect();
            // A response without Location is a final page, so it is reported as finished and the
            // loop stops.
            if (next == null) {
                client.onPageFinished(web, url);
                break;
            }
            url = next;
            // When the client takes over an address itself, nothing more would be loaded, so
            // following stops.
            if (client.shouldOverrideUrlLoading(web, url)) {
                break;
            }
        }
        // The player list arrives after sign-in completes, so it is awaited rather than read right
        // away.
        AppRun.waitFor("the players", 10000, () -> AppRun.findText(root, "Kitchen") != null);
        assertNotNull(AppRun.findText(root, "Living Room"));
        return root;
    }
}
