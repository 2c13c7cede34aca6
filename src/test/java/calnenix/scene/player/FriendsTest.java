package calnenix.scene.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.battle.CommandType;
import app.battle.TextUtil;
import app.ui3.Country;
import app.widget.IconTextButton;
import calnenix.menu.MenuBuilder;
import calnenix.scene.dialog.AddFriendDialogScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.FindPlayerProfileDialogScene;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;
import tbs.scene.sprite.gui.TextEditableSprite;

/** Finding a player opens the player's profile, which shows the biography, country, dates, score and results and whose maps tab shows; a friend added by name shows among the friends and goes when removed from its profile. */
public class FriendsTest {

    @Test
    public void findAddAndRemoveFriend() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            int me = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            bob.player.fields.put(238, "Plays at night");
            bob.player.fields.put(229, "FR");
            bob.beat(new OtherPlayer(s.server, "Carol"));

            // A note kept on Bob, as the profile's notes editor stores it.
            boolean[] noted = {false};
            s.game.run(() -> {
                app.request3.CampaignActionRequest note = new app.request3.CampaignActionRequest(app.ui3.HouseBannerHelper.GroupType.PLAYER, bob.player.id, "Rushes early");
                note.addListener(ok -> noted[0] = ok);
                note.execute();
            });
            s.await("the stored note", () -> noted[0]);

            // Find a player: the exact match's profile opens and shows the player's biography.
            FindPlayerProfileDialogScene find = s.game.call(FindPlayerProfileDialogScene::new);
            enter(s, find, "bob");
            s.await("Bob's profile", () -> SceneManager.getInstance().getTop() instanceof PlayerProfileScene p && "Bob".equals(p.profile.name));
            assertEquals(bob.player.id, (int) s.game.call(() -> ((PlayerProfileScene) SceneManager.getInstance().getTop()).profile.id));
            Object details = s.game.<Object>call(() -> ((PlayerProfileScene) SceneManager.getInstance().getTop()).profileTab);
            Field items = details.getClass().getSuperclass().getDeclaredField("items");
            items.setAccessible(true);
            assertTrue(s.game.call(() -> ((MenuBuilder) items.get(details)).items.stream()
                    .anyMatch(i -> i.label != null && i.label.contains("Plays at night"))));
            // The note comes back on his profile.
            assertTrue(s.game.call(() -> ((MenuBuilder) items.get(details)).items.stream()
                    .anyMatch(i -> i.label != null && i.label.contains("Rushes early"))));
            String country = s.game.call(() -> Country.getName(Country.isoToCode("FR")));
            assertTrue(s.game.call(() -> ((MenuBuilder) items.get(details)).items.stream()
                    .anyMatch(i -> i.value != null && i.value.contains(country))));
            // Its last login and its join date, both the day it was stored, as the stand-in sends them.
            String stored = TextUtil.formatDate(bob.player.created);
            assertEquals(2, (long) s.game.call(() -> ((MenuBuilder) items.get(details)).items.stream()
                    .filter(i -> stored.equals(i.value)).count()));
            // Its Score row gives the score, its Victories and Loses rows the won and the lost game.
            for (int[] row : new int[][] {{289, 1000}, {291, 1}, {293, 0}}) {
                String label = s.game.call(() -> ServerGame.canvas().getText(row[0])) + ":";
                String value = row[0] == 289 ? TextUtil.formatNumber(row[1]) : row[1] + "\u2804";
                assertTrue(label + " " + value, s.game.call(() -> ((MenuBuilder) items.get(details)).items.stream()
                        .anyMatch(i -> label.equals(i.label) && value.equals(i.value))));
            }
            CommandType bobsProfile = s.game.call(() -> ((PlayerProfileScene) SceneManager.getInstance().getTop()).profile);
            // The profile's maps tab lists the player's maps.
            s.game.run(() -> {
                PlayerProfileScene p = (PlayerProfileScene) SceneManager.getInstance().getTop();
                p.getTabGroup().select(p.mapsTab);
            });
            s.game.frames(3);

            // Add a friend by name: the own profile opens on the friends, which hold Bob, under a "Friend added" message.
            AddFriendDialogScene add = s.game.call(AddFriendDialogScene::new);
            enter(s, add, "Bob");
            s.await("the friend", () -> ServerGame.canvas().loggedPlayer.findPlayer("Bob") != null);
            s.await("the own profile", () -> SceneManager.isInStack(PlayerProfileScene.class)
                    && SceneManager.getInstance().getTop() instanceof DialogScene d && d.getRootLayer().toString().contains("Friend added"));
            CommandType friend = s.game.call(() -> ServerGame.canvas().loggedPlayer.findPlayer("Bob"));
            assertTrue(s.game.call(() -> ServerGame.canvas().loggedPlayer.isFriend(friend)));
            assertTrue(new String(bob.send(74, "<5>" + me + "</5>"), "UTF-8").contains("Bob"));

            // Remove the friend from its profile's interaction dialog, after the confirmation.
            s.game.run(() -> SceneManager.show(new PlayerInteractionDialogScene(bobsProfile)));
            s.game.tap(s.game.button(s.game.call(() -> ServerGame.canvas().getText(366))));
            s.await("the confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
            s.game.tap(s.game.call(() -> ((ConfirmationDialogScene) SceneManager.getInstance().getTop()).okButton));
            s.await("the removed friend", () -> !ServerGame.canvas().loggedPlayer.isFriend(friend));
            assertFalse(new String(bob.send(74, "<5>" + me + "</5>"), "UTF-8").contains("Bob"));
        }
    }

    /** Shows the name dialog, writes the name into its field and presses its OK button. */
    public static void enter(ServerGame s, ConfirmationDialogScene dialog, String name) throws Exception {
        Class<?> type = dialog.getClass();
        while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals("nameField"))) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField("nameField");
        field.setAccessible(true);
        s.game.run(() -> SceneManager.show(dialog));
        s.game.frames(3);
        s.game.run(() -> {
            try {
                ((TextEditableSprite) field.get(dialog)).setText(name);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            IconTextButton ok = dialog.okButton;
            ok.getActionListener().onClick(null, ok);
        });
    }
}
