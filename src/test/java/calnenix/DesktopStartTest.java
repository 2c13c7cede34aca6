package calnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import calnenix.scene.menu.offline.SelectLoginMethodScene;

/** The desktop start: loading ends and the login choice is the top scene. */
public class DesktopStartTest {

    @Test
    public void loadingEndsAtTheLoginChoice() throws Exception {
        // No server answers (HeadlessGame points the game at a closed port): the first launch's guest login fails quietly.
        try (HeadlessGame game = HeadlessGame.start()) {
            // A stored values file cut short is not written over when the session is counted.
            File stored = new File(game.dir, "userdata/pervars.json");
            stored.getParentFile().mkdirs();
            String cut = "{\"sessions_count\":\"4\",\"install_date\":\"2026-01-02\"";
            Files.writeString(stored.toPath(), cut);
            assertNotNull(game.waitFor(SelectLoginMethodScene.class));
            assertEquals(cut, Files.readString(stored.toPath()));
        }
    }
}
