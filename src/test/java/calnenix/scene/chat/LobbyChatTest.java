package calnenix.scene.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui3.Language;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;

/** The lobby chat of the player's language: a line written there reaches another player, whose line shows here. */
public class LobbyChatTest {

    @Test
    public void linesGoBothWays() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            ChatScene chat = s.game.call(() -> {
                ChatScene scene = new ChatScene();
                SceneManager.show(scene);
                return scene;
            });
            s.game.frames(5);
            int room = s.game.call(() -> Language.getLobbyChatGameId(ServerGame.canvas().settings.language));

            // The text editor's listener sends the line that the player wrote.
            java.lang.reflect.Field field = ChatScene.class.getDeclaredField("sendListener");
            field.setAccessible(true);
            editor.TextEditor.Listener send = (editor.TextEditor.Listener) field.get(chat);
            s.game.run(() -> send.onEdited(false, "Hello lobby"));
            s.await("the own line", () -> has(chat, "Hello lobby"));

            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            byte[] reply = bob.send(22, "<8 13=\"" + room + "\" 9=\"0\"/>");
            assertTrue(new String(reply, "UTF-8").contains("Hello lobby"));
            bob.send(25, "<13>" + room + "</13><15>Hi from Bob</15><9>0</9>");

            // The next poll brings Bob's line, under his name.
            s.game.run(chat::refresh);
            s.await("Bob's line", () -> has(chat, "Hi from Bob"));
            assertEquals("Bob", s.game.call(() -> line(chat, "Hi from Bob").flags.name));
            // One's own line takes another colour than Bob's.
            assertNotEquals(s.game.call(() -> colour(chat, "Hello lobby")), s.game.call(() -> colour(chat, "Hi from Bob")));
            // The room shown again from the device's copy keeps them apart.
            assertTrue(s.game.call(() -> {
                ChatScene again = new ChatScene();
                return colour(again, "Hello lobby") != colour(again, "Hi from Bob");
            }));
        }
    }

    private static int colour(ChatScene chat, String text) {
        return ChatScene2.messageColors.colorForMessage(line(chat, text));
    }

    private static boolean has(ChatScene chat, String text) {
        return line(chat, text) != null;
    }

    private static PrivateMessage line(ChatScene chat, String text) {
        for (PrivateMessage m : chat.messageList.scrollList.items) {
            if (m != null && text.equals(m.text)) {
                return m;
            }
        }
        return null;
    }
}
