package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import action.Action;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.gamesettings.OnlineGameSettings;
import app.ui3.UiFactory;
import app.valratro.MarkupReader;
import calnenix.game.ui.ReplayNavigator;
import calnenix.scene.game.CreateCustomOnlineGameScene;
import calnenix.scene.game.CreateRandomOnlineGameScene;
import calnenix.scene.game.GameResultScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.ingame.InGameScene;
import game.scene.SceneManager;
import server.SecondPlayer;
import server.ServerGame;

/** A random match against the server's stand-in: a turn taken back, then resigned to its result. */
public class RandomMatchTest {

    @Test
    public void aRandomMatchIsPlayedUndoneAndResigned() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
            // A second player waits for a match; the logged player asks for one and is matched.
            SecondPlayer second = new SecondPlayer(s.server, "Second");
            second.send(46, "247(2)248(0)179(2)");
            CreateRandomOnlineGameScene random = s.game.call(() -> {
                CreateRandomOnlineGameScene scene = new CreateRandomOnlineGameScene();
                SceneManager.show(scene);
                return scene;
            });
            s.game.frames(5);
            s.game.run(random::createGame);
            // The result of the request is told in a message.
            s.await("the message of the match", () -> SceneManager.getCurrentSceneStatic().getClass() == DialogScene.class);
            // It names the player matched.
            assertTrue(s.game.call(() -> ((DialogScene) SceneManager.getCurrentSceneStatic()).text).contains("Second"));
            s.game.run(() -> SceneManager.getCurrentSceneStatic().close());
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the match in the list", () -> OnlineGameTest.listed() != null && OnlineGameTest.listed().isPlaying());
            s.game.run(() -> OnlineGameTest.open(OnlineGameTest.listed()));
            s.await("the game on screen", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene && Game.current.gameId == OnlineGameTest.listed().gameId);
            Game game = s.game.call(() -> Game.current);
            boolean first = s.game.call(game::isMyTurn);
            if (!first) {
                second.send(9, "13(" + game.gameId + ")63(1)148()");
                s.await("the logged player on turn", game::isMyTurn);
            }

            // Without an undo token the undo of the turn being played is refused, with the offer to buy one, and the game stays.
            s.game.run(() -> ((InGameScene) game.scene).boardRenderer.showUndoDialog(false));
            String offer = s.game.call(() -> ServerGame.canvas().getText(1123));
            s.await("the offer of a token", () -> SceneManager.getCurrentSceneStatic() instanceof DialogScene d && offer.equals(d.title));
            assertTrue(s.game.call(() -> Game.current == game));
            s.game.run(() -> SceneManager.getCurrentSceneStatic().close());

            // The turn is sent. The undo's dialog sells a token for 10 coins; held, it makes the next undo free, which takes
            // the turn back and the token: the game is opened again with the turn to play, and the undo after sells a token again.
            s.game.run(game::submitTurn);
            s.await("the turn sent", () -> !game.waitingForServer && !game.isMyTurn());
            String yes = s.game.call(() -> ServerGame.canvas().getText(158));
            String buy = yes + ". " + s.game.call(() -> ServerGame.canvas().getText(1533));
            undo(s, game);
            s.game.tap(s.game.button(buy));
            s.await("the token bought", () -> ServerGame.canvas().loggedPlayer.getCoins() == 240 && ServerGame.canvas().loggedPlayer.freeUndoCount == 1);
            s.game.tap(s.game.button("Ok"));
            undo(s, game);
            s.game.tap(s.game.button(yes));
            s.await("the turn back", () -> Game.current != null && Game.current != game && Game.current.isMyTurn());
            // The game's former screen goes: leaving the game opened again does not uncover the turn taken back.
            assertFalse(s.game.call(() -> SceneManager.isInStackScene(game.scene)));
            assertEquals(0, s.game.call(() -> ServerGame.canvas().loggedPlayer.freeUndoCount).intValue());
            undo(s, s.game.call(() -> Game.current));
            s.game.button(buy);
            s.game.run(() -> SceneManager.getCurrentSceneStatic().close());

            // The player sends the turn and resigns while the other plays: the game ends, and the result shows the surrender.
            Game again = s.game.call(() -> Game.current);
            s.game.run(again::submitTurn);
            s.await("the turn sent again", () -> !again.waitingForServer && !again.isMyTurn());
            s.game.run(again::surrender);
            GameResultScene result = s.game.waitFor(GameResultScene.class);
            assertEquals(Game.GameState.FINISHED, again.state);
            assertEquals(CommandType.PlayerType.SURRENDERED, s.game.call(() -> again.getLoggedPlayer().state));
            Field title = GameResultScene.class.getDeclaredField("titleText");
            title.setAccessible(true);
            assertEquals(s.game.call(() -> UiFactory.getInstance2().getString(648)), title.get(result));
        }
    }

    /** Opens the undo's dialog over the game, as its button does, and returns once it is on top. */
    private static void undo(ServerGame s, Game game) throws InterruptedException {
        s.await("the game on top", () -> SceneManager.getCurrentSceneStatic() == game.scene);
        s.game.run(() -> ((InGameScene) game.scene).boardRenderer.confirmUndo());
        s.game.waitFor(UndoTurnConfirmationDialogScene.class);
    }
}
