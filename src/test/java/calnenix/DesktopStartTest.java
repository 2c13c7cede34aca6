package calnenix;

import static org.junit.Assert.assertNotNull;


import org.junit.Test;

import calnenix.scene.menu.offline.SelectLoginMethodScene;

/** The desktop start: loading ends and the login choice is the top scene. */
public class DesktopStartTest {

    @Test
    public void loadingEndsAtTheLoginChoice() throws Exception {
        // No server answers (HeadlessGame points the game at a closed port): the first launch's guest login fails quietly.
        try (HeadlessGame game = HeadlessGame.start()) {
            assertNotNull(game.waitFor(SelectLoginMethodScene.class));
        }
    }
}
