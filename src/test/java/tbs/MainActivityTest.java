package tbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import app.config.GameConfig;
import app.render.AppInstance;
import app.ui3.UiFactory;

import game.scene.SceneManager;

import calnenix.scene.games.CurrentGamesScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;

import server.GameServer;

/** The Android start: the activity starts as a device starts it, loads, logs in as a guest on the first launch and stops. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchReachesTheCurrentGames() throws Exception {
        GameServer server = GameServer.start(0);
        System.setProperty("calnenix.host", server.host());
        ActivityController<MainActivity> controller = start("5f3a9c01d2e4b687");
        try {
            assertTrue("loading ends", framesUntil(() -> SceneManager.isInStack(SelectLoginMethodScene.class)));
            assertTrue("the guest login reaches the current games", framesUntil(() -> UiFactory.getCanvas().isLoggedIn() && SceneManager.isInStack(CurrentGamesScene.class)));
            // A link, such as the settings' FAQ, opens in the browser.
            AppInstance.getInstance().openUrl(GameConfig.getFaqUrl());
            assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Starts the activity as a device does: its id, frames at the display's rate, a first frame and the window's focus. */
    static ActivityController<MainActivity> start(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        frame();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** One frame of the main looper. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs frames until the condition holds; false after HeadlessGame.LIMIT_MS. */
    static boolean framesUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + calnenix.HeadlessGame.LIMIT_MS;
        while (System.currentTimeMillis() < end) {
            frame();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }
}
