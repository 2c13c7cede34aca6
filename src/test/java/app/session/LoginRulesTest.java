/*
 * Runs two login rules against one ServerGame shared by both tests, started once and logged in as
 * a guest before either runs. The wrong-password test logs in by name through LoginScene2.runLogin
 * and reads the outcome from its callback; the expired-code test changes the stored code on the
 * server side and watches an InfoRequest's listener reports.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.util2.Md5;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;
import game.scene.SceneManager;
import server.Players;
import server.ServerGame;

/** The rules that logging in rests on: a wrong password is refused, an expired login code is renewed once. */
public class LoginRulesTest {

    private static ServerGame s;

    @BeforeClass
    public static void start() throws Exception {
        s = ServerGame.start();
        s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
    }

    @AfterClass
    public static void stop() {
        s.close();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Players.Player bob = s.server.players.add("Bob");
        // The server holds an MD5 hash of the password, so the wrong password gives a hash that
        // does not match.
        bob.passwordHash = Md5.hash("right1");
        int guest = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
        AtomicReference<Boolean> result = new AtomicReference<>();
        s.game.run(() -> {
            LoginScene2.LoginParams params = new LoginScene2.LoginParams();
            params.username = "Bob";
            params.password = "wrong1";
            // result stays null until the callback runs, which the await below uses to know the
            // login has answered.
            params.addCallback(result::set);
            LoginScene2.runLogin(params, null);
        });
        s.await("the refusal", () -> result.get() != null && SceneManager.getInstance().getTop() instanceof DialogScene);
        assertFalse(result.get());
        assertTrue(s.game.call(() -> ((DialogScene) SceneManager.getInstance().getTop()).text).contains("Wrong name or password"));
        // The refused login leaves the guest logged in and gives Bob no login code.
        assertEquals(guest, (int) s.game.call(() -> ServerGame.canvas().loggedPlayer.id));
        assertEquals(null, bob.code);
    }

    @Test
    public void expiredLoginCodeIsRenewedOnce() throws Exception {
        CalneNixCanvas canvas = s.game.call(ServerGame::canvas);
        Players.Player player = s.server.players.byId(canvas.loggedPlayer.id);
        // The server now holds a code that differs from the one the client sends.
        player.code = "expired";
        List<Boolean> results = new CopyOnWriteArrayList<>();
        InfoRequest info = s.game.call(() -> {
            InfoRequest request = new InfoRequest();
            request.addListener(results::add);
            request.execute();
            return request;
        });
        // The refused request reports its failure, logs in again and is sent once more.
        s.await("the account info", () -> results.contains(true));
        // The extra frames give any further report time to arrive, so the list check below would
        // catch a second retry.
        s.game.frames(30);
        // false then true: the first send fails, then one login and one resend follow.
        assertEquals(List.of(false, true), results);
        assertNotNull(info.info);
        assertEquals(player.name, info.info.name);
        // The server's code is renewed and the client stores the new one.
        assertNotEquals("expired", player.code);
        assertEquals(player.code, s.game.call(() -> ServerGame.canvas().loginCode));
    }
}
