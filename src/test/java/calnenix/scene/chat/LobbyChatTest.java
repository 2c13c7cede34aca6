package calnenix.scene.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui3.Country;
import app.ui3.Language;
import calnenix.HeadlessGame;
import calnenix.scene.games.CurrentGamesScene;
import calnenix.scene.games.OnlineGameTest;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;

/** The lobby chat of the player's language: a line written there reaches another player, whose line shows here. */
public class LobbyChatTest {

    @Test
    public void linesGoBothWays() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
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
            // The day's separator above the first line shows its date alone, with no name line.
            s.await("the separator's row", () -> separator(chat) != null);
            assertEquals("", s.game.call(() -> HeadlessGame.<app.widget.WrappedTextLabel>field(separator(chat), "nameLabel").getText()));

            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            bob.player.fields.put(229, "FR");
            byte[] reply = bob.send(22, "<8 13=\"" + room + "\" 9=\"0\"/>");
            assertTrue(new String(reply, "UTF-8").contains("Hello lobby"));
            bob.send(25, "<13>" + room + "</13><15>Hi from Bob</15><9>0</9>");

            // The next poll brings Bob's line, under his name.
            s.game.run(chat::refresh);
            s.await("Bob's line", () -> has(chat, "Hi from Bob"));
            assertEquals("Bob", s.game.call(() -> line(chat, "Hi from Bob").flags.name));
            // Bob chose France: his line's row draws its flag.
            assertEquals(Country.getFlagByCode(Country.toIndex("FR")), s.game.call(() -> HeadlessGame.field(HeadlessGame.find(chat.messageList,
                    w -> w.getClass().getSimpleName().equals("MessageCell") && "Hi from Bob".equals(HeadlessGame.<app.widget.ShaderLabel>field(w, "textLabel").getText().strip())), "flagIcon")));
            // One's own line takes another colour than Bob's.
            assertNotEquals(s.game.call(() -> colour(chat, "Hello lobby")), s.game.call(() -> colour(chat, "Hi from Bob")));
            // A premium player's line (flag 256 of the sender's flags, 265) is drawn in gold.
            synchronized (s.server) {
                bob.player.fields.put(337, Long.toString(System.currentTimeMillis() + 86_400_000L));
            }
            bob.send(25, "<13>" + room + "</13><15>Gold from Bob</15><9>0</9>");
            s.game.run(chat::refresh);
            s.await("Bob's premium line", () -> has(chat, "Gold from Bob"));
            assertEquals(0xDAA520, (int) s.game.call(() -> colour(chat, "Gold from Bob")));
            // A line with a country's flag effect (a tag of three letters or fewer) is drawn with it.
            bob.send(25, "<13>" + room + "</13><15>Flag from Bob:fx:FR:</15><9>0</9>");
            s.game.run(chat::refresh);
            s.await("Bob's flag line", () -> shader(chat.messageList, "Flag from Bob") == Boolean.TRUE);
            // A line of a player who holds the rainbow message effect is drawn with it; Bob's next line, bound to a row
            // again, is drawn plain.
            synchronized (s.server) {
                s.server.players.byId(s.game.call(() -> ServerGame.canvas().loggedPlayer.id)).fields.put(265, Long.toString(app.shop2.ItemType.MSG_EFFECT_RAINBOW.flagBit));
            }
            s.game.run(() -> send.onEdited(false, "Shiny"));
            s.await("the rainbow line", () -> has(chat, "Shiny:fx:rainbow:") && shader(chat.messageList, "Shiny") == Boolean.TRUE);
            bob.send(25, "<13>" + room + "</13><15>Plain from Bob</15><9>0</9>");
            s.game.run(chat::refresh);
            s.await("Bob's plain row", () -> shader(chat.messageList, "Plain from Bob") != null);
            s.game.frames(5);
            assertEquals(Boolean.FALSE, s.game.call(() -> shader(chat.messageList, "Plain from Bob")));
            assertEquals(Boolean.TRUE, s.game.call(() -> shader(chat.messageList, "Shiny")));
            // The room shown again from the device's copy keeps them apart.
            assertTrue(s.game.call(() -> {
                ChatScene again = new ChatScene();
                return colour(again, "Hello lobby") != colour(again, "Hi from Bob");
            }));
            // The games poll gives the room's newest line, Bob's, which the lobby shows as its last line.
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the lobby's last line", () -> HeadlessGame.<app.widget.WrappedTextLabel>field(ServerGame.canvas().currentGamesScene, "chatPanel")
                    .getText().contains("Plain from Bob"));
            // It names Bob's country.
            assertTrue(s.game.call(() -> HeadlessGame.<app.widget.WrappedTextLabel>field(ServerGame.canvas().currentGamesScene, "chatPanel")
                    .getText().contains(Country.getName(Country.isoToCode("FR")))));
        }
    }

    private static int colour(ChatScene chat, String text) {
        return ChatScene2.messageColors.colorForMessage(line(chat, text));
    }

    /** Whether the row that shows the text draws it with a shader (null when no row shows it). */
    private static Boolean shader(ui.widget.Widget w, String text) {
        if (w instanceof app.widget.ShaderLabel label && label.getText() != null && label.getText().strip().equals(text)) {
            try {
                java.lang.reflect.Field f = app.widget.ShaderLabel.class.getDeclaredField("shaderParams");
                f.setAccessible(true);
                return f.get(label) != null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; i < w.getChildCount(); i++) {
            Boolean found = shader(w.getChild(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the day's separator (a line of id -1), or null while none is shown. */
    private static ui.widget.Widget separator(ChatScene chat) {
        return HeadlessGame.find(chat.messageList, w -> w.userData instanceof PrivateMessage m && m.flags.id == -1);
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
