package calnenix;

import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;

import org.junit.Test;

import calnenix.scene.menu.offline.SelectLoginMethodScene;

/** The desktop start: loading ends and the login choice is the top scene. */
public class DesktopStartTest {

    @Test
    public void loadingEndsAtTheLoginChoice() throws Exception {
        // No server answers: the first launch's guest login fails quietly.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("calnenix.host", "localhost:" + free.getLocalPort());
        }
        try (HeadlessGame game = HeadlessGame.start()) {
            assertNotNull(game.waitFor(SelectLoginMethodScene.class, 60000));
        }
    }
}
