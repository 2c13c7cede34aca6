package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import action.Action;
import app.animation.GameButtonPanel;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.gamesettings.OnlineGameSettings;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import calnenix.HeadlessGame;
import calnenix.game.ui.fow.FOWSelectionDialogScene;
import calnenix.game.ui.LinkAction;
import calnenix.game.ui.ReplayNavigator;
import calnenix.scene.game.CreateCustomOnlineGameScene;
import calnenix.scene.game.CreateRandomOnlineGameScene;
import calnenix.scene.game.GameResultScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.ingame.InGameScene;
import game.scene.SceneManager;
import ui.widget.Widget;
import server.SecondPlayer;
import server.ServerGame;

/** A finished game is watched as a whole replay: the player's own from its dialog, and one that its players shared among the featured games. */
public class FeaturedReplayTest {

    @Test
    public void aFinishedGameIsWatchedAsAWholeReplay() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            // The logged player's own game: the other player builds at its base and resigns after the logged player's turn.
            SecondPlayer other = OnlineGameTest.joinGame(s);
            Game game = s.game.call(() -> Game.current);
            int ownId = game.gameId;
            HexPosition[] bases = s.game.call(() -> new HexPosition[] {game.getMap().basePositions[0].get(0), game.getMap().basePositions[1].get(0)});
            short titan = UnitType.of(UnitRace.Titans, (short) UnitType.UnitKind.forRace(UnitRace.Titans).get(0).ordinal()).id;
            other.send(9, "13(" + ownId + ")63(1)148(194(111(0)3(" + Action.ActionType.BUILD.ordinal() + ")164(23(" + bases[0].column + ")24("
                    + bases[0].row + "))152(" + titan + ")))");
            s.await("the logged player on turn", game::isMyTurn);
            s.game.run(() -> game.showEndTurnDialog(false));
            s.await("the other player on turn", () -> !game.isMyTurn());
            other.send(8, "13(" + ownId + ")115(1)");
            s.await("the game over", game::isFinished);

            // The finished game's View replay plays the game.
            s.game.run(() -> SceneManager.popScenesUntil(CurrentGamesScene.class));
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            Game[] finished = new Game[1];
            s.await("the game finished in the list", () -> (finished[0] = ServerGame.canvas().currentGamesScene.getAllGames().stream()
                    .filter(g -> g.gameId == ownId && g.isFinished()).findFirst().orElse(null)) != null);
            s.game.run(() -> OnlineGameTest.open(finished[0]));
            s.game.waitFor(FinishedGameInteractionDialogScene.class);
            // Its Share replay copies a link that carries the game's name.
            assertTrue(s.game.call(() -> LinkAction.forReplay(finished[0]).encode()).contains(finished[0].title));
            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance().getString(642))));
            s.await("the game's replay on screen", () -> Game.current != null && Game.current.gameId == ownId && Game.current.isReplay);
            Game own = s.game.call(() -> Game.current);
            s.await("the replay played", () -> own.playback.isAtEnd() && own.getUnitAt(bases[0]) != null);

            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            // Two other players play a game on Chato Hill (map 20) to its end, each building at its base, and share it.
            SecondPlayer first = new SecondPlayer(s.server, "First");
            SecondPlayer second = new SecondPlayer(s.server, "Second");
            int gameId = OnlineGameTest.duel(first, second);
            short sapiens = UnitType.of(UnitRace.Sapiens, (short) UnitType.UnitKind.forRace(UnitRace.Sapiens).get(0).ordinal()).id;
            short titans = UnitType.of(UnitRace.Titans, (short) UnitType.UnitKind.forRace(UnitRace.Titans).get(0).ordinal()).id;
            first.send(9, "13(" + gameId + ")63(1)148(194(111(0)3(" + Action.ActionType.BUILD.ordinal() + ")164(23(7)24(7))152(" + sapiens + ")))");
            second.send(9, "13(" + gameId + ")63(1)148(194(111(0)3(" + Action.ActionType.BUILD.ordinal() + ")164(23(2)24(2))152(" + titans + ")))");
            // In the second round the first player's unit moves a cell.
            first.send(9, "13(" + gameId + ")63(2)148(194(111(0)3(" + Action.ActionType.MOVE.ordinal() + ")164(23(7)24(7))116(23(6)24(7))))");
            second.send(8, "13(" + gameId + ")115(1)");
            first.send(63, "13(" + gameId + ")318(1)");

            // The logged player watches the editors' picks of the replays' dialog: the shared game plays from its start to its end.
            s.game.run(() -> SceneManager.show(new CalnenixTubeInteractionDialogScene()));
            s.game.tap(s.game.button("Editor's pick"));
            s.await("the replay on screen", () -> Game.current != null && Game.current.gameId == gameId && Game.current.isReplay);
            Game replay = s.game.call(() -> Game.current);
            // While it plays, its board and units show: the game graph does not cover them.
            s.await("the first unit on the board", () -> replay.getUnitAt(HexPosition.of(7, 7)) != null || replay.getUnitAt(HexPosition.of(6, 7)) != null);
            Field graph = GameButtonPanel.class.getDeclaredField("hintOverlay");
            graph.setAccessible(true);
            Widget shown = (Widget) graph.get(((InGameScene) replay.scene).boardRenderer);
            assertFalse(s.game.call(() -> shown.visibleProperty.getBoolean()));
            s.await("the replay played", () -> replay.playback.isAtEnd() && replay.getUnitAt(HexPosition.of(2, 2)) != null && replay.getUnitAt(HexPosition.of(6, 7)) != null);
            assertEquals(0, (int) s.game.call(() -> replay.getUnitAt(HexPosition.of(6, 7)).owner));
            assertEquals(2, replay.round);
            assertEquals(Game.GameState.FINISHED, replay.state);
            // Each seat has the credits that its player had: the start credits and its base's income at each of its turns, less its build.
            int start = replay.model.timeLimit, income = replay.model.unitLimit;
            assertEquals(start + 2 * income - UnitType.byId(sapiens).getCost(), (int) s.game.call(() -> replay.players[0].handicap));
            assertEquals(start + income - UnitType.byId(titans).getCost(), (int) s.game.call(() -> replay.players[1].handicap));
            // Its spectate button shows the board as a seat saw it: the first player's fog hides the second's unit, seen before a seat was picked.
            assertTrue(s.game.call(() -> replay.visibility.isSpectatorVisibleAt(HexPosition.of(2, 2))));
            s.game.tap((Widget) HeadlessGame.field(replay.hud, "spectateButton"));
            s.game.waitFor(FOWSelectionDialogScene.class);
            s.game.tap(s.game.button("First"));
            s.await("the first player's view", () -> replay.visibility.isSpectatorVisibleAt(HexPosition.of(6, 7)) && !replay.visibility.isSpectatorVisibleAt(HexPosition.of(2, 2)));
            // The game graph has each player's worth in the round played.
            assertTrue(s.game.call(() -> shown.getScene() == replay.scene && replay.playback.scores.get(0).size() == 2 && replay.playback.scores.get(0).stream().allMatch(v -> v > 0)));
            // The graph frames itself with a copy of the buttons' frame: a square button made after it still centres its icon.
            IconTextButton button = s.game.call(() -> UiFactory.getInstance().createMenuItem(replay.scene, 87));
            s.game.run(button::validateLayout);
            assertEquals(button.getWidth() / 2, button.getIcon().xProperty.getFloat() + button.getIcon().getWidth() / 2, 1);
        }
    }

}
