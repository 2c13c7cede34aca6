package tbs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui3.UiFactory;

import calnenix.ConsentManager;
import calnenix.scene.games.CurrentGamesScene;

import game.scene.SceneManager;

import server.GameServer;

/**
 * The Android start asks for consent: the consent platform's stand-in answers that consent is
 * required, the activity shows its form, and the answer given there is the game's consent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Test
    public void consentIsAskedAndRecorded() throws Exception {
        GameServer server = GameServer.start(0);
        // Set before the activity starts, so the game's first requests already reach this server.
        System.setProperty("calnenix.host", server.host());
        ActivityController<MainActivity> controller = MainActivityTest.start("5f3a9c01d2e4b688");
        try {
            // The form is checked at once, before the wait for login, so it must be up by the end
            // of start().
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("the consent form", form != null && form.isShowing());
            assertTrue("the current games", MainActivityTest.framesUntil(() -> UiFactory.getCanvas() != null && UiFactory.getCanvas().isLoggedIn()
                    && SceneManager.isInStack(CurrentGamesScene.class)));

            // The negative button is the refusal, and the wait below expects DENIED from it.
            form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue("the answer recorded", MainActivityTest.framesUntil(() -> ConsentManager.consentStatus == ConsentManager.ConsentStatus.DENIED
                    && !UiFactory.getCanvas().settings.consentUnset));
            // A refusal leaves ads consent off in the stored settings, not just in ConsentManager.
            assertFalse(UiFactory.getCanvas().settings.adsConsent);
            // Answered, the form is not shown again.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() == form);
            // Torn down inside try, so finally still stops the server when an assertion fails
            // first.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void grantedConsentIsReportedAfterARestart() throws Exception {
        GameServer server = GameServer.start(0);
        System.setProperty("calnenix.host", server.host());
        // The same id is used for both starts in this test, so the restart counts as the same
        // device.
        ActivityController<MainActivity> controller = MainActivityTest.start("5f3a9c01d2e4b689");
        try {
            assertTrue("the current games", MainActivityTest.framesUntil(() -> UiFactory.getCanvas() != null && UiFactory.getCanvas().isLoggedIn()
                    && SceneManager.isInStack(CurrentGamesScene.class)));
            // Granted, as the consent form's answer grants it (the form answers once a process).
            ConsentManager.setStatus(ConsentManager.ConsentStatus.AUTHORIZED);
            assertTrue("the consent reported", MainActivityTest.framesUntil(() -> ConsentManager.getInstance().reported));
            controller.pause().stop().destroy();

            // A new start: the game's consent state begins afresh, the stored answer stays.
            ConsentManager.consentStatus = ConsentManager.ConsentStatus.NOT_DETERMINED;
            // These statics outlive the activity in one test process, so a restart must clear them
            // by hand to act like a new process.
            ConsentManager.getInstance().reported = false;
            controller = MainActivityTest.start("5f3a9c01d2e4b689");
            assertTrue("the stored answer read", MainActivityTest.framesUntil(() -> UiFactory.getCanvas() != null && UiFactory.getCanvas().isLoggedIn()
                    && ConsentManager.consentStatus == ConsentManager.ConsentStatus.AUTHORIZED));
            // One more frame gives the game a turn to report what it read. The check below does
            // not poll, so it needs this frame.
            MainActivityTest.frame();
            assertTrue("the stored consent reported", ConsentManager.getInstance().reported);
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
