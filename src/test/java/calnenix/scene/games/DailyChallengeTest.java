package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.battle.Game;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import game.scene.SceneManager;
import server.ServerGame;

/** The day's challenge that the server names is offered in the current games and played on its map, as the server's game. */
public class DailyChallengeTest {

    @Test
    public void theDaysChallengeIsPlayedOnItsMap() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
            s.await("the day's challenge", () -> ServerGame.canvas().loggedPlayer.lastUnits.length > 0);
            int mapId = s.game.call(() -> ServerGame.canvas().loggedPlayer.lastUnits[0].serverId);
            DailyChallengeDialogScene dialog = s.game.call(() -> {
                BattleSettings map = LevelRegistry.createMap(ServerGame.canvas().loggedPlayer.lastUnits[0]);
                DailyChallengeDialogScene scene = new DailyChallengeDialogScene("", "", map);
                SceneManager.push(scene);
                return scene;
            });
            s.game.frames(10);
            s.game.run(() -> dialog.firstButton.getActionListener().onClick(null, dialog.firstButton));
            s.await("the challenge on screen", () -> Game.current != null && Game.current.getMap().mapInfo.serverId == mapId);
            assertEquals(Game.GameState.PLAYING, s.game.call(() -> Game.current.state));
            // The challenge is the server's game, which the current games list.
            assertTrue(s.game.call(() -> Game.current.isOnline() && OnlineGameTest.listed().gameId == Game.current.gameId));
        }
    }
}
