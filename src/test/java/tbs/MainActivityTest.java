package tbs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import game.scene.Scene;
import game.scene.SceneManager;

import calnenix.scene.menu.offline.SelectLoginMethodScene;

import server.GameServer;

/** The Android start: the activity starts as a device starts it, loads, logs in as a guest on the first launch and stops. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchReachesTheCurrentGames() throws Exception {
        GameServer server = GameServer.start(0);
        System.setProperty("calnenix.host", server.host());
        // The device: its id, and frames at the display's rate.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c01d2e4b687");
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        frames(1);
        controller.windowFocusChanged(true);
        try {
            assertTrue("loading ends", framesUntil(SelectLoginMethodScene.class));
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Runs frames until a scene of the class is in the stack; false after 60 s. */
    private static boolean framesUntil(Class<? extends Scene> sceneClass) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            frames(1);
            if (SceneManager.findScene(sceneClass) != null) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }
}
