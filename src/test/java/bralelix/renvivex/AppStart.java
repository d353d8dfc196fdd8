package bralelix.renvivex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import bralelix.renvivex.stubs.SonosSpeakerServer;

/**
 * The start command (see README): launches the stand-in backend and two stand-in speakers on
 * 127.0.0.1, points the app at them, starts SplashActivity under Robolectric and follows a first
 * run through sign-in to the main screen, saving a PNG of each screen under target/screens/.
 * Not part of the test run (its name is not a test name); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRun.startServers();
        SonosSpeakerServer kitchen = new SonosSpeakerServer("Kitchen").start();
        SonosSpeakerServer living = new SonosSpeakerServer("Living Room").start();
        System.setProperty("renvivex.speakers", SonosSpeakerServer.speakersProperty(kitchen, living));
        AppRun.resetApp();
        AppRun.firstRunToMainScreen(AppRun::screenshot);
        System.out.println("Screens saved under target/screens/");
    }
}
