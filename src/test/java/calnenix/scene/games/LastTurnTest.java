package calnenix.scene.games;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import action.Action;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.MissionLauncher;
import app.battle.UnitRace;
import app.battle.UnitType;
import server.SecondPlayer;
import server.ServerGame;

/** In an online game, the other player's last turn is watched in a replay of its own. */
public class LastTurnTest {

    @Test
    public void theLastTurnIsWatched() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            SecondPlayer other = OnlineGameTest.joinGame(s);
            Game game = s.game.call(() -> Game.current);
            int gameId = game.gameId;
            HexPosition base = s.game.call(() -> {
                for (app.level2.Tile tile : game.bases.tiles) {
                    if (tile.owner == 0) {
                        return tile.position;
                    }
                }
                return null;
            });

            // The other player builds a unit at its base and ends the turn.
            short unitId = UnitType.of(UnitRace.Titans, (short) UnitType.UnitKind.forRace(UnitRace.Titans).get(0).ordinal()).id;
            other.send(9, "13(" + gameId + ")63(1)148(194(111(0)3(" + Action.ActionType.BUILD.ordinal() + ")164(23(" + base.column + ")24(" + base.row
                    + "))152(" + unitId + ")))");
            s.await("the logged player on turn", game::isMyTurn);

            // The replay of the game on screen plays its last turn, and leads back to the game.
            s.game.run(() -> MissionLauncher.createReplayScene(game));
            s.await("the replay on screen", () -> Game.current != game && Game.current.gameId == gameId && Game.current.isReplay);
            Game replay = s.game.call(() -> Game.current);
            assertSame(game, replay.replayGame);
            s.await("the last turn played", () -> replay.playback.isAtEnd() && replay.getUnitAt(base) != null);
        }
    }
}
