package app.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import calnenix.CalneNixCanvas;
import calnenix.scene.games.CurrentGamesScene;
import game.scene.SceneManager;
import server.Players;
import server.ServerGame;

/** A first start logs in as a guest by the device's id and reaches the current games with the stored player. */
public class GuestLoginTest {

    @Test
    public void firstStartLogsInAsGuest() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the current games, logged in", () -> ServerGame.canvas().isLoggedIn() && SceneManager.isInStack(CurrentGamesScene.class));
            CalneNixCanvas canvas = s.game.call(ServerGame::canvas);
            Players.Player stored = s.server.players.byId(canvas.loggedPlayer.id);
            assertEquals(stored.name, canvas.loggedPlayer.name);
            assertEquals(stored.code, canvas.loginCode);
            assertEquals(LoginMethod.Guest, canvas.settings.getLoginMethod());
        }
    }
}
