package app.ui3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

import calnenix.HeadlessGame;
import calnenix.scene.dialog.ConfirmToRetryCommandScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import game.scene.SceneManager;

public class DownloadManagerTest {

    /** A background download that no server answers ends FAILED, and no retry prompt shows. */
    @Test
    public void failedDownloadEndsQuietly() throws Exception {
        String url;
        try (ServerSocket free = new ServerSocket(0)) {
            url = "http://localhost:" + free.getLocalPort() + "/images/ach/missing.jpeg";
        }
        try (HeadlessGame game = HeadlessGame.start()) {
            game.waitFor(SelectLoginMethodScene.class, 60000);
            Resource download = game.call(() -> UiFactory.getCanvas().downloadManager.getDownloadableImage(url));
            boolean prompt = false;
            for (int i = 0; i < 600 && download.state != Resource.ResourceState.FAILED; i++) {
                prompt |= game.call(() -> SceneManager.isInStack(ConfirmToRetryCommandScene.class));
                Thread.sleep(10);
            }
            assertEquals(Resource.ResourceState.FAILED, download.state);
            game.frames(10);
            assertFalse(prompt || game.call(() -> SceneManager.isInStack(ConfirmToRetryCommandScene.class)));
        }
    }
}
