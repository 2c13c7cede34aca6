package calnenix.scene.games;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.battle.Game;
import app.ui3.UiFactory;
import calnenix.scene.ingame.InGamePauseMenuScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.InGameWarReportScene;
import game.scene.SceneManager;
import server.ServerGame;

/** In an online game on screen, the war report opens from its button, and the pause menu opens. */
public class PauseMenuTest {

    @Test
    public void thePauseMenuAndTheWarReportOpen() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.joinGame(s);
            Game game = s.game.call(() -> Game.current);

            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getString(188))));
            s.game.waitFor(InGameWarReportScene.class);
            s.game.run(() -> SceneManager.popTo(InGameScene.class));
            s.game.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(game).setParent(game.scene)));
            s.game.waitFor(InGamePauseMenuScene.class);
            assertEquals(InGamePauseMenuScene.class, s.game.call(() -> SceneManager.findScene(InGamePauseMenuScene.class).getClass()));
        }
    }
}
