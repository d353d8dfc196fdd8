package bralelix.renvivex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import bralelix.renvivex.stubs.BackendServer;

/**
 * Runs the app as a user would under Robolectric: the stand-in backend on 127.0.0.1, the settings
 * that point the app at it, the main looper turned while background work finishes, and the
 * activities the app starts built in turn. Shared by the tests and by the start command.
 */
public final class AppRun {

    public static BackendServer backend;
    /** The services the "system" has created in this test, one instance per class. */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private AppRun() {
    }

    /** Starts the backend stand-in once per JVM and points the app's settings at it. */
    public static synchronized BackendServer startServers() throws IOException {
        if (backend == null) {
            backend = new BackendServer().start().setSystemProperties();
            System.setProperty("renvivex.connectivity.url", backend.url() + "generate_204");
            System.setProperty("renvivex.sonos.signin.url", backend.url() + "sonos/signin");
        }
        System.setProperty("renvivex.signin.account", "user@example.com");
        return backend;
    }

    /** Forgets the process-wide singletons a previous test's application left behind. */
    public static void resetApp() throws Exception {
        awaitAppThreads();
        setStatic(bralelix.renvivex.Helpers.Database.class, "_db", null);
        // Its receivers belong to the previous application's screens.
        setStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        setStatic(bralelix.renvivex.networkRequests.AuthManager.class, "mInstance", null);
        bralelix.renvivex.networkRequests.RegistrationApi.close();
        setStatic(MainService.class, "mDb", null);
        setStatic(MainService.class, "upnpServiceController", null);
        setStatic(MainService.class, "rendererCommand", null);
        setStatic(org.evvizo.controller.cling.ServiceController.class, "mServiceController", null);
        setStatic(bralelix.renvivex.voice.VoiceSettingsSharedPrefs.class, "instance", null);
        setStatic(MainService.class, "mTempAudioFilePath", null);
        setStatic(bralelix.renvivex.controller.TtsController.class, "mInstance", null);
        setStatic(bralelix.renvivex.controller.TtsController.class, "isInitialized", false);
        setStatic(PersistentStorage.class, "balanceObservable", new PersistentStorage.BalanceObservable());
        services.clear();
        // Each test's application plants its log tree again.
        timber.log.Timber.uprootAll();
    }

    /**
     * Waits until no thread runs the app's code, however long its work takes: work left on a
     * background thread would otherwise open the singletons reset here with its old context.
     */
    private static void awaitAppThreads() throws InterruptedException {
        for (int quiet = 0; quiet < 3; Thread.sleep(30)) {
            quiet = appThreadRunning() ? 0 : quiet + 1;
        }
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if ((name.startsWith("bralelix.renvivex.") && !name.startsWith("bralelix.renvivex.stubs."))
                        || name.startsWith("org.evvizo.") || name.startsWith("co.renvivex.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Destroys the services created so far, as the system does when the app's process ends. */
    public static void stopServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * Does what the system does for a bound or started service, which Robolectric leaves to the
     * test: creates it once and answers binds to it with its binder.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
        return (T) service;
    }

    /** Whether the app has started or bound a service of this type since the last reset. */
    public static synchronized boolean hasService(Class<? extends Service> type) {
        return services.containsKey(type);
    }

    /** The main screen's services: the speaker service is bound by MainService when it enables. */
    public static void startAppServices() {
        service(org.evvizo.model.cling.AndroidUpnpService.class);
        service(MainService.class);
    }

    /** Delivers the startService calls the app made since the last turn. */
    private static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Turns the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity, then builds and shows it. */
    public static <T extends Activity> T nextActivity(Class<T> type, long timeoutMillis) {
        return Robolectric.buildActivity(type, startedIntent(type, timeoutMillis)).setup().get();
    }

    /** Waits for the app to start an activity of this type and returns the intent it started. */
    public static Intent startedIntent(Class<? extends Activity> type, long timeoutMillis) {
        Intent[] started = new Intent[1];
        waitFor("start of " + type.getSimpleName(), timeoutMillis, () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /** Runs the activity the app started for a result, and hands its result back. */
    public static void answerActivityForResult(Activity caller, long timeoutMillis) {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitFor("an activity started for a result", timeoutMillis,
                () -> (request[0] = shadowOf(caller).getNextStartedActivityForResult()) != null);
        Activity answering;
        try {
            Class<?> type = Class.forName(request[0].intent.getComponent().getClassName());
            answering = Robolectric.buildActivity(type.asSubclass(Activity.class), request[0].intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(caller).receiveResult(request[0].intent, shadowOf(answering).getResultCode(),
                shadowOf(answering).getResultIntent());
    }

    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Makes the active network Wi-Fi, or leaves the phone on mobile data only. */
    public static void network(boolean wifi) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, wifi ? android.net.ConnectivityManager.TYPE_WIFI
                        : android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? android.net.NetworkCapabilities.TRANSPORT_WIFI
                : android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Draws the activity's window into target/screens/name.png (native graphics mode only). */
    public static void screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public interface Screens {
        void shot(Activity activity, String name) throws IOException;
    }

    /**
     * A first run: the splash screen's sign-in button, the intro slides, the sign-in stand-in,
     * the registration pulled from the backend, then the main screen.
     */
    public static MainActivity firstRunToMainScreen(Screens screens) throws IOException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View signIn = splash.findViewById(co.renvivex.bralelix.R.id.sign_in_button);
        waitFor("the sign-in button", 30000, () -> signIn.getVisibility() == View.VISIBLE);
        screens.shot(splash, "1-splash");
        signIn.performClick();

        MaterialIntroActivity intro = nextActivity(MaterialIntroActivity.class, 5000);
        screens.shot(intro, "2-intro");
        for (int i = 0; i < 10 && !intro.isFinishing(); i++) {
            View next = findText(intro.getWindow().getDecorView(), "Next");
            if (next == null) {
                next = findText(intro.getWindow().getDecorView(), "Done");
            }
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        SplashActivity signingIn = nextActivity(SplashActivity.class, 5000);
        answerActivityForResult(signingIn, 5000);
        // As on a device, the services start with the main screen, once sign-in has stored the
        // account (a MainService created earlier makes an empty setting the sign-in then keeps).
        Intent mainStart = startedIntent(MainActivity.class, 20000);
        startAppServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainStart).setup().get();
        screens.shot(main, "3-main");
        return main;
    }
}
