package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import action.Action;
import anim.Vector22;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.level2.BattleSettings;
import app.widget.IconTextButton;
import calnenix.HeadlessGame;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.unitbuilder.InGameBuildUnitScene;
import game.scene.SceneManager;
import server.SecondPlayer;
import server.ServerGame;

/** In an online game, the other player's last turn is watched in a replay of its own. */
public class LastTurnTest {

    @Test
    public void theReplayButtonShowsTheLastTurnsAndLeadsBack() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            SecondPlayer other = OnlineGameTest.joinGame(s);
            Game game = s.game.call(() -> Game.current);
            int gameId = game.gameId;
            HexPosition base = s.game.call(() -> {
                for (app.level2.Tile tile : game.bases.tiles) {
                    if (tile.owner == 1) {
                        return tile.position;
                    }
                }
                return null;
            });

            // The other player builds a unit at its base and ends its first turn; the logged player builds a unit at its base and
            // ends its turn.
            HexPosition own = s.game.call(() -> game.getMap().basePositions[0].get(0));
            short unitId = s.game.call(() -> UnitType.of(game.players[0].race, (short) UnitType.UnitKind.forRace(game.players[0].race).get(0).ordinal()).id);
            other.send(9, "13(" + gameId + ")63(1)148(194(111(0)3(" + Action.ActionType.BUILD.ordinal() + ")164(23(" + own.column + ")24(" + own.row
                    + "))152(" + unitId + ")))");
            s.await("the logged player on turn", () -> game.isMyTurn() && game.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION);
            float[] point = s.game.call(() -> {
                Vector22 v = new Vector22();
                game.toScreenPosition(base, v, true);
                return new float[]{v.x * game.getZoom() + game.offset.x, v.y * game.getZoom() + game.offset.y};
            });
            s.game.tap(point[0], point[1]);
            s.game.waitFor(InGameBuildUnitScene.class);
            s.game.tap(s.game.button("OK"));
            s.await("the unit built", () -> game.getUnitAt(base) != null);
            s.game.run(() -> game.showEndTurnDialog(false));
            s.await("the other player on turn", () -> !game.isMyTurn());

            // The Replay button, while the other player is on turn with its unit's actions, plays the game's last turns in a replay,
            // and resigns nothing.
            IconTextButton replayButton = HeadlessGame.field(((InGameScene) game.scene).boardRenderer, "resignButton");
            s.await("the Replay button", () -> replayButton.visibleProperty.getBoolean());
            s.game.tap(replayButton);
            s.await("the replay on screen", () -> Game.current != game && Game.current.gameId == gameId && Game.current.isReplay);
            Game replay = s.game.call(() -> Game.current);
            assertSame(game, replay.replayGame);
            s.await("the last turns played", () -> replay.playback.isAtEnd() && replay.getUnitAt(base) != null);
            assertEquals(CommandType.PlayerType.PLAYING, s.game.call(() -> game.getLoggedPlayer().state));
            other.send(9, "13(" + gameId + ")63(2)148()");

            // The replay's Back leads to the game again.
            s.game.tap((IconTextButton) HeadlessGame.field(((InGameScene) replay.scene).boardRenderer, "workflowButton"));
            ConfirmationDialogScene leave = s.game.waitFor(ConfirmationDialogScene.class);
            s.game.tap(leave.okButton);
            s.await("the game on screen", () -> Game.current == game && SceneManager.getInstance().getTop() == game.scene);
            // Its menu's Main lobby then leads to the lobby, with no second board of the game left under it.
            s.await("the turn back", () -> game.isMyTurn() && game.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION);
            s.game.tap(s.game.button("Menu"));
            s.game.tap(s.game.button("Main lobby"));
            s.game.waitFor(CurrentGamesScene.class);

            // Then a finished game of two others, from the replays dialog's 1 vs 1: its Back leads to the lobby, not to the game.
            SecondPlayer first = new SecondPlayer(s.server, "First");
            SecondPlayer second = new SecondPlayer(s.server, "Second");
            int duel = OnlineGameTest.duel(first, second);
            first.send(9, "13(" + duel + ")63(1)148()");
            second.send(9, "13(" + duel + ")63(1)148()");
            first.send(8, "13(" + duel + ")115(1)");
            s.game.run(() -> SceneManager.show(new CalnenixTubeInteractionDialogScene()));
            s.game.tap(s.game.button("1 vs 1"));
            s.await("the finished game's replay", () -> Game.current != null && Game.current.gameId == duel && Game.current.isReplay);
            Game watched = s.game.call(() -> Game.current);
            s.await("the replay played", () -> watched.playback.isAtEnd());
            s.game.tap((IconTextButton) HeadlessGame.field(((InGameScene) watched.scene).boardRenderer, "workflowButton"));
            s.game.waitFor(CurrentGamesScene.class);
            assertTrue(s.game.call(() -> !SceneManager.isInStack(InGameScene.class)));
        }
    }
}
