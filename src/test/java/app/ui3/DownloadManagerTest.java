/*
 * Starts a headless game and asks its download manager for an image at a local port where nothing
 * listens. It then runs frames until the resource reaches FAILED, watching on every frame, and for
 * ten frames after, that no retry dialog is in the scene stack.
 */
package app.ui3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        // Port 0 makes the operating system pick a free port; the socket closes when the block
        // ends, so nothing answers at that port.
        try (ServerSocket free = new ServerSocket(0)) {
            url = "http://localhost:" + free.getLocalPort() + "/images/ach/missing.jpeg";
        }
        try (HeadlessGame game = HeadlessGame.start()) {
            game.waitFor(SelectLoginMethodScene.class);
            Resource download = game.call(() -> UiFactory.getCanvas().downloadManager.getDownloadableImage(url));
            // A one-element array lets the lambda record a result, and |= keeps a prompt that was
            // seen on any frame even if it later closed.
            boolean[] prompt = new boolean[1];
            assertTrue(game.until(() -> {
                prompt[0] |= SceneManager.isInStack(ConfirmToRetryCommandScene.class);
                return download.state == Resource.ResourceState.FAILED;
            }));
            // Ten extra frames give a late prompt time to appear before the final check.
            game.frames(10);
            assertFalse(prompt[0] || game.call(() -> SceneManager.isInStack(ConfirmToRetryCommandScene.class)));
        }
    }
}
