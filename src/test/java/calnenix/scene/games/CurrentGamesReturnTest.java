/*
 * Returning to the current games after a settings screen closes, twice, must leave its games list
 * attached to the same scene, non-empty, and its root layer with the same child count as before.
 * Then going to the current games while settings is on top must raise the existing scene, which
 * one removal takes fully off the stack.
 */
package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import calnenix.scene.menu.shared.SettingsScene;
import game.scene.SceneManager;
import server.ServerGame;

/** Coming back to the current games from another screen shows its list again, on as many layers as before, and once. */
public class CurrentGamesReturnTest {

    @Test
    public void returningShowsTheListAndAddsNoLayers() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
            CurrentGamesScene games = s.game.call(() -> ServerGame.canvas().currentGamesScene);
            Field groups = CurrentGamesScene.class.getDeclaredField("gameGroups");
            groups.setAccessible(true);
            GameCategoriesScene list = (GameCategoriesScene) groups.get(games);
            // Counted once before any return; every round must match this count.
            int layers = s.game.call(() -> games.getRootLayer().getChildCount());
            // Two rounds show that a second return adds nothing over the first.
            for (int i = 0; i < 2; i++) {
                SettingsScene settings = s.game.call(() -> new SettingsScene(null));
                s.game.run(() -> SceneManager.show(settings));
                s.game.waitFor(SettingsScene.class);
                s.game.run(settings::close);
                s.game.waitFor(CurrentGamesScene.class);
                // A few frames let the returned scene lay out before it is checked.
                s.game.frames(5);
                assertTrue(s.game.call(() -> list.getScene() == games));
                assertTrue(s.game.call(() -> ((app.widget.SelectableListModel<?>) list.getModel()).size() > 0));
                assertEquals(layers, (int) s.game.call(() -> games.getRootLayer().getChildCount()));
            }
            // Going to the current games when they stand under another screen takes them up, not a second time.
            s.game.run(() -> SceneManager.show(new SettingsScene(null)));
            s.game.waitFor(SettingsScene.class);
            s.game.run(() -> ServerGame.canvas().goToCurrentGames());
            s.game.waitFor(CurrentGamesScene.class);
            // If a second copy had been pushed, one copy would stay in the stack after this single
            // removal.
            s.game.run(() -> SceneManager.removeScene(games));
            s.game.frames(2);
            assertTrue(s.game.call(() -> !SceneManager.isInStack(CurrentGamesScene.class)));
        }
    }
}
