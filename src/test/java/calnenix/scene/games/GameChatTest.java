package calnenix.scene.games;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.battle.Game;
import app.session.GameSyncScene;
import app.ui3.UiFactory;
import app.valratro.MarkupReader;
import server.SecondPlayer;
import server.ServerGame;

/** The chat of an online game, between its two players. */
public class GameChatTest {

    @Test
    public void playersTalkInTheGameChat() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            SecondPlayer other = OnlineGameTest.joinGame(s);
            Game game = s.game.call(() -> Game.current);
            // The Chat button slides the game's chat in, and the line written there goes to the game.
            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getString(122))));
            s.await("the chat shown", () -> game.inChat);
            s.game.run(() -> game.chatPanel.textListener.onEdited(false, "Hello game"));
            s.await("the own line", () -> said(game, "Hello game"));

            // The other player reads it in the game, and the game's poll brings the other's answer.
            assertTrue(lines(other.send(25, "13(" + game.gameId + ")15(Hi there)9(0)")).contains("Hello game"));
            s.game.run(() -> new GameSyncScene(game).execute());
            s.await("the other's line in the game", () -> said(game, "Hi there"));
        }
    }

    private static boolean said(Game game, String text) {
        return game.globalRoom.messages.stream().anyMatch(m -> text.equals(m.text));
    }

    private static java.util.List<String> lines(MarkupReader reply) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        while (reply.skipToTag((short) 12)) {
            lines.add(reply.getStringAttr((short) 15));
        }
        return lines;
    }
}
