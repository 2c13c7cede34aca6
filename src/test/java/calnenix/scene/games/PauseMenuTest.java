package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.battle.Game;
import app.seats.GameRewardScene;
import app.valratro.MarkupReader;
import app.ui3.UiFactory;
import calnenix.HeadlessGame;
import calnenix.game.ui.LinkAction;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.game.GameResultScene;
import calnenix.scene.ingame.InGamePauseMenuScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.InGameWarReportScene;
import game.scene.SceneManager;
import server.SecondPlayer;
import server.ServerGame;
import ui.widget.Widget;

/** In an online game on screen, the war report opens from its button, and the pause menu's surrender gives a result that can be left; its peace options answer the other player's offer. */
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
            // An online game's menu copies the game's replay link, which names the game, offers peace and the surrender; the surrender ends the game on the server.
            s.game.button(text(s, 1254));
            assertTrue(s.game.call(() -> LinkAction.forReplay(game).encode()).contains("Duel"));
            s.game.button(text(s, 227));
            s.game.tap(s.game.button(text(s, 248)));
            s.game.tap(s.game.call(() -> ((ConfirmationDialogScene) SceneManager.getInstance().getTop()).okButton));
            GameResultScene result = s.game.waitFor(GameResultScene.class);
            assertEquals(text(s, 648), HeadlessGame.field(result, "titleText"));
            // The reward is the winner's: the panel reads the loser's own seat, which is offered none.
            s.await("the finish button", () -> HeadlessGame.<Integer>field(result, "animationStep") == 4);
            GameRewardScene reward = HeadlessGame.field(result, "rewardPanel");
            assertFalse(s.game.call(reward::isClaimable));
            // Its finish button leaves the result for the game, where it stays.
            s.game.tap(HeadlessGame.<Widget>field(result, "closeButton"));
            s.await("the game again", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene);
            Thread.sleep(3000);
            s.game.frames(10);
            assertTrue(s.game.call(() -> SceneManager.getCurrentSceneStatic() instanceof InGameScene));
            // Its Back leads to the lobby with no game left under it: the lobby lists the next game (below) as it comes.
            s.game.tap(s.game.button(text(s, 155)));
            s.game.waitFor(CurrentGamesScene.class);

            // In a second game the other player offers peace: the logged player's menu answers it; a refusal lets play go on,
            // and the next offer accepted ends the game in a draw for both.
            SecondPlayer other = OnlineGameTest.joinListed(s);
            Game second = s.game.call(() -> Game.current);
            for (boolean accept : new boolean[] {false, true}) {
                other.send(7, "13(" + second.gameId + ")143(0)68(1)");
                s.await("the offer read", () -> second.countActivePlayers);
                s.game.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(second).setParent(second.scene)));
                s.game.tap(s.game.button(text(s, 1357)));
                ConfirmationDialogScene answer = s.game.waitFor(ConfirmationDialogScene.class);
                s.game.tap(accept ? answer.okButton : answer.cancelButton);
                Thread.sleep(3000);
                s.game.frames(10);
                assertEquals(!accept, s.game.call(second::isPlaying));
                assertTrue(s.game.call(() -> !second.countActivePlayers));
            }
            GameResultScene draw = s.game.waitFor(GameResultScene.class);
            assertEquals(text(s, 650), HeadlessGame.field(draw, "titleText"));
            MarkupReader listed = other.send(38, "301(" + second.gameId + ")");
            assertTrue(listed.skipToTag((short) 175));
            assertEquals(Game.GameState.FINISHED.ordinal(), listed.getIntAttr((short) 49));
        }
    }

    private static String text(ServerGame s, int id) {
        return s.game.call(() -> UiFactory.getInstance2().getString(id));
    }
}
