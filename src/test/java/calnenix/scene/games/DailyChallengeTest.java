package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.battle.Game;
import app.level2.BattleSettings;
import app.valratro.MarkupReader;
import server.SecondPlayer;
import server.ServerGame;

/** The day's challenge that the server names is offered in the current games and played on its map, as the server's game. */
public class DailyChallengeTest {

    @Test
    public void theDaysChallengeIsPlayedOnItsMap() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
            s.await("the day's challenge", () -> ServerGame.canvas().loggedPlayer.lastUnits.length > 0);
            int mapId = s.game.call(() -> ServerGame.canvas().loggedPlayer.lastUnits[0].serverId);
            // An ordinary game on the challenge's map, which the logged player joined, is not the challenge.
            MarkupReader created = new SecondPlayer(s.server, "Other").send(1, "20(Duel)79(" + mapId + ")174(2)59(61(131(0)))");
            created.skipToTag((short) 13);
            int ordinary = created.nextInt();
            new SecondPlayer(s.server, s.game.call(() -> ServerGame.canvas().loggedPlayer.id)).send(4, "13(" + ordinary + ")179(1)143(1)");
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the ordinary game listed", () -> OnlineGameTest.listed() != null && OnlineGameTest.listed().isPlaying());

            // The list is scrolled up to the challenge's tile, which is tapped.
            s.game.drag(640, 600, 300);
            s.game.tap(s.game.button(s.game.call(() -> ServerGame.canvas().getText(1658))));
            s.game.waitFor(DailyChallengeDialogScene.class);
            s.game.tap(s.game.button(s.game.call(() -> ServerGame.canvas().getText(614))));
            s.await("the challenge on screen", () -> Game.current != null && Game.current.gameId != ordinary && Game.current.getMap().mapInfo.serverId == mapId);
            assertEquals(Game.GameState.PLAYING, s.game.call(() -> Game.current.state));
            // The challenge is the server's game, which the logged player plays alone.
            assertTrue(s.game.call(() -> Game.current.isOnline() && Game.current.countHumanPlayers() == 1));

            // The turn ended comes back in place as the next round, with the player able to act again.
            Game challenge = s.game.call(() -> Game.current);
            s.await("the player on turn", challenge::isMyTurn);
            s.game.run(challenge::submitTurn);
            s.await("the next round", () -> challenge.round == 2 && challenge.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION);
        }
    }
}
