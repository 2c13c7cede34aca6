/*
 * Drives a running game against its server: after the guest login it sends a register request
 * whose first argument is a login by the CalneNix method, waits for that login to reach the
 * current games, then checks the server's stored account and the game's settings against the
 * values sent, and finally that the registration form masks the stored password.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.account.RegistrationFormSprite;
import app.util2.Md5;
import calnenix.CalneNixCanvas;
import calnenix.scene.games.CurrentGamesScene;
import game.scene.SceneManager;
import server.Players;
import server.ServerGame;

/** Registering an account, as the register form does, then logging in with it. */
public class RegisterTest {

    @Test
    public void registerThenLogInWithTheAccount() throws Exception {
        // The try-with-resources calls close() on the game and server even when an assertion
        // fails.
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            s.game.run(() -> new RegisterRequest(() -> LoginScene2.loginWithMethod(new LoginScene2.LoginParams(), LoginMethod.CalneNix),
                    "Alice", "secret1", "alice@example.org").execute());
            // All three conditions are needed together, because the player's name can change
            // before the login ends or before the scene stack reaches the current games.
            s.await("Alice at the current games", () -> "Alice".equals(ServerGame.canvas().loggedPlayer.name)
                    && ServerGame.canvas().isLoggedIn() && SceneManager.isInStack(CurrentGamesScene.class));
            // The canvas is taken on the game's thread; the assertions below read its fields only
            // after the await has seen them set.
            CalneNixCanvas canvas = s.game.call(ServerGame::canvas);
            Players.Player alice = s.server.players.byName("Alice");
            assertEquals(alice.id, canvas.loggedPlayer.id);
            // The server must keep Md5.hash of the password, not the password as typed.
            assertEquals(Md5.hash("secret1"), alice.passwordHash);
            assertEquals("alice@example.org", alice.fields.get(190));
            assertEquals(LoginMethod.CalneNix, canvas.settings.getLoginMethod());
            assertTrue(canvas.loggedPlayer.calneNixAccount);
            assertEquals("secret1", canvas.settings.password);
            // The form's password field shows the password as stars.
            RegistrationFormSprite form = s.game.call(() -> new RegistrationFormSprite(true));
            s.game.run(() -> form.passwordField.setText(canvas.settings.password));
            // The field's raw text holds one star per character, so "secret1", with 7 characters,
            // gives 7 stars.
            assertEquals("*******", s.game.call(() -> form.passwordField.getRawText()));
        }
    }
}
