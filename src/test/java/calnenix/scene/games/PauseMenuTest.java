package calnenix.scene.games;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.battle.Game;
import app.ui3.UiFactory;
import app.valratro.MarkupReader;
import calnenix.scene.ingame.InGamePauseMenuScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.InGameWarReportScene;
import game.scene.SceneManager;
import server.SecondPlayer;
import server.ServerGame;

/** In an online game on screen, the war report opens from its button, and the pause menu opens. */
public class PauseMenuTest {

    @Test
    public void thePauseMenuAndTheWarReportOpen() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
            // Another player creates a game on Chato Hill (map 20), which the logged player joins.
            SecondPlayer other = new SecondPlayer(s.server, "Other");
            MarkupReader created = other.send(1, "20(Duel)79(20)174(2)59(61(131(0)))");
            created.skipToTag((short) 13);
            int gameId = created.nextInt();
            new SecondPlayer(s.server, s.game.call(() -> ServerGame.canvas().loggedPlayer.id)).send(4, "13(" + gameId + ")179(1)143(1)");
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the game in the list", () -> OnlineGameTest.listed() != null && OnlineGameTest.listed().isPlaying());
            s.game.run(() -> OnlineGameTest.open(OnlineGameTest.listed()));
            s.await("the game on screen", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene && Game.current.gameId == gameId);
            Game game = s.game.call(() -> Game.current);

            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getString(188))));
            s.game.waitFor(InGameWarReportScene.class, 5000);
            s.game.run(() -> SceneManager.popTo(InGameScene.class));
            s.game.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(game).setParent(game.scene)));
            s.game.waitFor(InGamePauseMenuScene.class, 5000);
            assertEquals(InGamePauseMenuScene.class, s.game.call(() -> SceneManager.findScene(InGamePauseMenuScene.class).getClass()));
        }
    }
}
