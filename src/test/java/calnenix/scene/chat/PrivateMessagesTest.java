/*
 * Runs the game headless against a local server and follows one message from another player, Bob,
 * end to end: the lobby's unread badge, the inbox row with his flag, the opened thread, marking it
 * read, a reply and a confirmed delete, then a tournament manager's group message to Bob. Each
 * step waits on the game or server state left by the one before, so the order can't change.
 * Private fields (the thread list, the properties menu) are read by reflection to find rows and
 * buttons. Bob's own inbox is checked by asking the server as Bob.
 */
package calnenix.scene.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import app.net.commands.TournamentParseCommand;
import app.ui3.CountBadge;
import app.widget.BaseTextWidget;
import app.widget.SelectableListModel;
import calnenix.HeadlessGame;
import calnenix.menu.MenuBuilder;
import calnenix.menu.MenuItem;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.games.OnlineGameTest;
import calnenix.scene.tournament.TournamentPropertiesScene;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;

/** Private messages: one from another player shows its sender's flag, is read, answered and deleted; a group message reaches a tournament's players. */
public class PrivateMessagesTest {

    /**
     * One server session runs all steps in turn; later steps reuse the message object and inbox
     * list found earlier, so a failure stops the rest.
     */
    @Test
    public void sendReadDeleteAndGroup() throws Exception {
        // The stand-in's staff setting makes the game's guest, its first player, a tournament manager.
        System.setProperty("calnenix.server.staff", "Guest1");
        // Try-with-resources closes the server and game however the test ends.
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
            // Read on the game thread through call; this id addresses Bob's message to the logged
            // player.
            int me = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            bob.send(62, "<15><5>" + me + "</5><50>Greetings</50><72>Hello from Bob</72><9>0</9><315>0</315></15>");
            // The games poll brings the count of unread messages, which the lobby's messages button shows on its badge.
            CountBadge badge = HeadlessGame.field(HeadlessGame.field(ServerGame.canvas().currentGamesScene, "gamesList"), "unreadBadge");
            // The refresh is asked only after Bob's message is stored, so the next poll carries
            // it; the await retries until the badge reads exactly one.
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the unread message's badge", () -> badge.count == 1);

            // The inbox shows Bob's message, unread.
            PrivateMessageCenterScene center = new PrivateMessageCenterScene(PrivateMessage2.Folder.INBOX);
            // The scene is built on the test thread but shown on the game thread.
            s.game.run(() -> SceneManager.show(center));
            // The view and its list appear only after the scene is shown and laid out, so both
            // must be non-null before listView is read.
            s.await("the inbox", () -> view(center) != null && view(center).listView != null);
            ChatListScene inbox = view(center).listView;
            s.await("Bob's message", () -> thread(inbox, "Hello from Bob") != null);
            // The same PrivateMessage2 object stays in the list, so its recipientState can be
            // awaited later.
            PrivateMessage2 message = s.game.call(() -> thread(inbox, "Hello from Bob"));
            assertEquals(bob.player.id, message.flags.playerId);
            assertTrue(s.game.call(message::isToMe));
            // Its unread row's title shows Bob's flag before his name: the title's font has the flag's glyph.
            s.await("the unread row", () -> HeadlessGame.find(inbox, PrivateMessagesTest::bobsTitle) != null);
            BaseTextWidget title = s.game.call(() -> (BaseTextWidget) HeadlessGame.find(inbox, PrivateMessagesTest::bobsTitle));
            char flag = title.getText().charAt(title.getText().indexOf("\u2003Bob") - 1);
            // A non-null glyph means the title's font can draw that flag character.
            assertNotNull(s.game.call(() -> title.getFont().getGlyph(flag)));
            // Its row opens the thread with the unread message's text shown at once.
            s.game.tap(title);
            s.await("the thread", () -> SceneManager.getInstance().getTop() instanceof PrivateMessageThreadScene);
            // Read before the frames pass so the later check looks at the items this thread scene
            // builds.
            MenuBuilder shown = HeadlessGame.field(s.game.top(), "messageItems");
            s.game.frames(10);
            assertTrue(s.game.call(() -> shown.items.stream().anyMatch(item -> "Hello from Bob".equals(item.label))));
            // Going back to the centre keeps the same inbox list in use for the next steps.
            s.game.run(() -> SceneManager.popTo(PrivateMessageCenterScene.class));

            // Reading it marks it read for both.
            s.game.run(() -> inbox.applyAction(List.of(message), PrivateMessage2.ReadState.READ, null));
            // The action updates this message object, so its state is awaited rather than
            // reloaded.
            s.await("the read message", () -> message.recipientState == PrivateMessage2.ReadState.READ);
            s.await("no unread message", () -> ServerGame.canvas().loggedPlayer.unreadCount == 0);
            assertTrue(new String(bob.send(67, "<330><97>1</97><329></329></330>"), "UTF-8").contains("Hello from Bob"));

            // A reply from the thread's compose dialog reaches Bob.
            s.game.run(() -> SendPrivateMessageDialogScene.replyToMessage(message, null));
            // The dialog is pushed asynchronously, so the top scene is awaited before the cast.
            s.await("the reply dialog", () -> SceneManager.getInstance().getTop() instanceof SendPrivateMessageDialogScene);
            SendPrivateMessageDialogScene compose = s.game.call(() -> (SendPrivateMessageDialogScene) SceneManager.getInstance().getTop());
            // A few frames let the dialog build its body widget before its text is set.
            s.game.frames(3);
            // Setting the text and sending run in one game-thread task, so no frame runs between
            // them.
            s.game.run(() -> {
                compose.bodySprite.setText("Hello Bob");
                compose.sendMessage(null);
            });
            // Polled through Bob's inbox until the reply's text appears there.
            s.await("the answer at Bob's", () -> inbox(bob).contains("Hello Bob"));

            // Deleting it, after the confirmation, takes it out of the inbox.
            s.game.run(() -> inbox.applyAction(List.of(message), PrivateMessage2.ReadState.DELETED, null));
            // Deleting asks first; the state changes only after OK is tapped.
            s.await("the confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
            s.game.tap(s.game.call(() -> ((ConfirmationDialogScene) SceneManager.getInstance().getTop()).okButton));
            s.await("the deleted message", () -> message.recipientState == PrivateMessage2.ReadState.DELETED);
            // The list keeps the row until it reloads, so a refresh is needed before it can
            // vanish.
            s.game.run(inbox::requestRefresh);
            s.await("the inbox without it", () -> thread(inbox, "Hello from Bob") == null);

            // A group message to the players of Bob's tournament reaches Bob.
            bob.organize(7, "Winter", 1);
            bob.send(40, "<242>7</242><254>false</254><211>0</211>");
            TournamentParseCommand parse = new TournamentParseCommand(7);
            // Execute runs on the game thread; result stays null until the parse finishes, hence
            // the await.
            s.game.run(parse::execute);
            s.await("the tournament", () -> parse.result != null);
            // As a manager the player opens its properties screen, whose button opens the group message.
            assertTrue(s.game.call(() -> parse.result.canManage(ServerGame.canvas().loggedPlayer)));
            s.game.run(() -> TournamentPropertiesScene.openById(7));
            s.await("the properties", () -> SceneManager.getInstance().getTop() instanceof TournamentPropertiesScene);
            MenuItem button = s.game.call(() -> groupButton(SceneManager.getInstance().getTop()));
            // The button's action is called directly with null arguments instead of a tap.
            s.game.run(() -> button.action.onClick(null, null));
            s.await("the group message", () -> SceneManager.getInstance().getTop() instanceof SendGroupMessageDialogScene);
            SendGroupMessageDialogScene group = s.game.call(() -> (SendGroupMessageDialogScene) SceneManager.getInstance().getTop());
            s.game.frames(3);
            s.game.run(() -> {
                group.bodySprite.setText("Round one starts soon");
                group.sendMessage(null);
            });
            // Sending a group message also asks for confirmation before it goes out.
            s.await("the confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
            s.game.tap(s.game.call(() -> ((ConfirmationDialogScene) SceneManager.getInstance().getTop()).okButton));
            s.await("the group message", () -> inbox(bob).contains("Round one starts soon"));
        }
    }

    /** Whether the widget is the title of Bob's row: his flag, then his name. */
    private static boolean bobsTitle(ui.widget.Widget w) {
        // Matches any text widget holding an em space then Bob; a null text never matches.
        return w instanceof BaseTextWidget t && t.getText() != null && t.getText().contains("\u2003Bob");
    }

    /** The messages that Bob's client would read. */
    private static String inbox(OtherPlayer bob) {
        try {
            // Checked exceptions turn into AssertionError so this can be called inside await
            // lambdas.
            return new String(bob.send(67, "<330><97>0</97><329></329></330>"), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static MenuItem groupButton(Object properties) throws ReflectiveOperationException {
        Field f = TournamentPropertiesScene.class.getDeclaredField("menu");
        f.setAccessible(true);
        // The first item whose label contains the text wins; null is returned when none does.
        for (MenuItem item : ((MenuBuilder) f.get(properties)).items) {
            if (item.label != null && item.label.contains("Send group message")) {
                return item;
            }
        }
        return null;
    }

    private static PrivateMessageView view(PrivateMessageCenterScene center) {
        // A one-element array lets the recursive search hand back its result; a later match
        // overwrites an earlier one.
        PrivateMessageView[] found = {null};
        find(center.getRootLayer(), found);
        return found[0];
    }

    private static void find(ui.widget.Widget widget, PrivateMessageView[] found) {
        if (widget instanceof PrivateMessageView view && view.folder == PrivateMessage2.Folder.INBOX) {
            found[0] = view;
        }
        // The null check stops the walk when a widget is missing, leaving found as it was.
        for (int i = 0; widget != null && i < widget.getChildCount(); i++) {
            find(widget.getChild(i), found);
        }
    }

    @SuppressWarnings("unchecked")
    private static PrivateMessage2 thread(ChatListScene list, String text) {
        try {
            Field f = ChatListScene.class.getDeclaredField("threadList");
            f.setAccessible(true);
            // Matches on the message text alone, so two messages with equal text yield the first.
            for (PrivateMessage2 m : ((SelectableListModel<PrivateMessage2>) f.get(list)).items) {
                if (text.equals(m.text)) {
                    return m;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors so the caller needs no checked-exception
            // handling.
            throw new AssertionError(e);
        }
    }
}
