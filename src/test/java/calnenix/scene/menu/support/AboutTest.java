/*
 * Opens the settings from the login choice, taps the button whose text begins with text 113, and
 * checks that the about scene then shows text 884.
 */
package calnenix.scene.menu.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calnenix.scene.text.AboutScene;

/** The settings' about button opens the about screen with its credits. */
public class AboutTest {

    @Test
    public void aboutOpensFromTheSettings() throws Exception {
        try (LoginChoice start = new LoginChoice()) {
            start.openSettings();
            start.tap(start.canvas.getText(113));
            start.game.waitFor(AboutScene.class);
            start.game.frames(3);
            assertTrue(start.texts().contains(start.canvas.getText(884)));
        }
    }
}
