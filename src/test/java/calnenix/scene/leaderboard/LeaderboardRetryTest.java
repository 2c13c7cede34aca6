package calnenix.scene.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

import app.widget.SelectableListModel;
import calnenix.HeadlessGame;
import ranking.GameSetup;
import server.GameServer;
import server.OtherPlayer;
import server.ServerGame;
import server.ServerRequest;

/** A leaderboard page that failed to load leaves one retry row, and the retry that loads it takes that row away. */
public class LeaderboardRetryTest {

    @Test
    public void retryRowGoesOnceThePageLoads() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            new OtherPlayer(s.server, "Bob");
            GameServer.Handler pages = s.server.handler(17);
            // The pages after the first fail: the list's last row offers to load again, and loading again fails again.
            s.server.on(17, (r, reply) -> {
                if (r.body.number(110, 0) > 0) {
                    throw new ServerRequest.Refusal(1, "busy");
                }
                pages.handle(r, reply);
            });
            s.game.run(() -> LeaderboardScene.open(GameSetup.GLOBAL));
            Object ranking = HeadlessGame.field(s.game.waitFor(LeaderboardScene.class), "ranking");
            Object retry = HeadlessGame.field(ranking, "prevItem");
            s.await("the retry row", () -> items(ranking).contains(retry));
            String again = s.game.call(() -> ServerGame.canvas().getText(279));
            s.game.tap(s.game.button("Ok"));
            s.game.tap(s.game.button(again));
            s.game.tap(s.game.button("Ok"));
            assertEquals(1, s.game.call(() -> items(ranking).stream().filter(i -> i == retry).count()).intValue());
            // The server answers again: the retry loads the page, and no retry row stays among the rows.
            s.server.on(17, pages);
            s.game.tap(s.game.button(again));
            s.await("the page after the retry", () -> HeadlessGame.<Integer>field(ranking, "pageOffset") > 0);
            assertFalse(s.game.call(() -> items(ranking).contains(retry)));
        }
    }

    private static List<Object> items(Object ranking) {
        return HeadlessGame.<SelectableListModel<Object>>field(ranking, "itemList").items;
    }
}
