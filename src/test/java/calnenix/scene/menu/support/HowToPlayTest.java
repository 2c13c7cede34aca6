/*
 * Taps the login choice's how-to-play button, waits for the text scene, and checks that its shown
 * texts include both text 448 and text 455.
 */
package calnenix.scene.menu.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calnenix.scene.text.TextScene;

/** The login choice's how-to-play button opens the help text. */
public class HowToPlayTest {

    @Test
    public void howToPlayOpensFromTheLoginChoice() throws Exception {
        try (LoginChoice start = new LoginChoice()) {
            start.game.tap(start.scene.howToPlayButton);
            start.game.waitFor(TextScene.class);
            start.game.frames(3);
            // Gathered once, so both checks read the same lines.
            String texts = start.texts();
            assertTrue(texts.contains(start.canvas.getText(448)));
            assertTrue(texts.contains(start.canvas.getText(455)));
        }
    }
}
