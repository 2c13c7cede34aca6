package calnenix.scene.player;

import static calnenix.HeadlessGame.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import app.account.RegistrationFormSprite;
import app.maps.ColorScheme;
import app.seats.TextBuilder;
import app.session.LoginMethod;
import app.session.LoginScene2;
import app.session.RegisterRequest;
import app.util2.Md5;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import calnenix.CalneNixCanvas;
import calnenix.HeadlessGame;
import calnenix.scene.account.PaletteSelectorScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.list.CountrySelectScene;
import game.scene.SceneManager;
import server.Players;
import server.ServerGame;
import ui.ScrollViewport;

/** The account screen shows the stored account, saves changes that the next login uses, saves a country picked from the profile, takes a new name's price, and logs out, leaving the next guest none of the account's data. */
public class PlayerAccountSceneTest {

    @Test
    public void readChangeAndLogOut() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            s.game.run(() -> new RegisterRequest(() -> LoginScene2.loginWithMethod(new LoginScene2.LoginParams(), LoginMethod.CalneNix),
                    "Alice", "secret1", "alice@example.org").execute());
            s.await("Alice logged in", () -> "Alice".equals(ServerGame.canvas().loggedPlayer.name) && ServerGame.canvas().isLoggedIn());
            Players.Player alice = s.server.players.byName("Alice");

            PlayerAccountScene scene = open(s);
            RegistrationFormSprite form = field(scene, "editPanel");
            // The form, text fields and all, scrolls when dragged.
            ScrollViewport pane = field(scene, "scrollPane");
            s.game.drag(640, 600, 200);
            assertTrue(s.game.call(() -> pane.getScrollY() > 0));
            assertEquals("Alice", s.game.call(form.userNameField::getValue));
            assertEquals("alice@example.org", s.game.call(form.emailField::getValue));

            // The first terrain's palette of the player's own side, chosen from its palette button.
            s.game.run(() -> click(((IconTextButton[]) field(field(scene, "colorPicker"), "paletteButtons"))[0]));
            s.await("the palette choice", () -> SceneManager.getInstance().getTop() instanceof PaletteSelectorScene);
            IconTextButton scheme = s.game.button(ColorScheme.values()[3].label);
            s.game.run(() -> click(scheme));
            s.await("the palette chosen", () -> (ServerGame.canvas().loggedPlayer.palettes & 0xF) == 3);
            s.game.run(() -> {
                form.emailField.setValue("alice@example.net");
                form.passwordField.setValue("secret2");
                form.confirmField.setValue("Hex fan");
                ((CountrySelectScene) field(scene, "countrySelector")).setCountryName("FR");
                call(scene, "onSaveClicked");
            });
            long palettes = s.game.call(() -> ServerGame.canvas().loggedPlayer.palettes);
            s.await("the saved account", () -> !SceneManager.isInStack(PlayerAccountScene.class));
            assertEquals("alice@example.net", alice.fields.get(190));
            assertEquals("FR", alice.fields.get(229));
            assertEquals(Long.toString(palettes), alice.fields.get(424));
            assertEquals(Md5.hash("secret2"), alice.passwordHash);

            // The next automatic login takes the stored name and new password, and reads the palettes back.
            AtomicReference<Boolean> login = new AtomicReference<>();
            s.game.run(() -> {
                ServerGame.canvas().loggedPlayer.palettes = 0;
                LoginScene2.LoginParams params = new LoginScene2.LoginParams();
                params.addCallback(login::set);
                LoginScene2.login(params);
            });
            s.await("the login with the new password", () -> login.get() != null);
            assertTrue(login.get());
            assertEquals(palettes, (long) s.game.call(() -> ServerGame.canvas().loggedPlayer.palettes));

            // The profile's country row opens the country choice, whose pick is saved at once.
            s.game.run(() -> PlayerAccountScene.openWithMode(PlayerAccountScene.AccountEditMode.SELECT_COUNTRY));
            s.await("the country choice", () -> SceneManager.getInstance().getTop() instanceof SelectCountryDialogScene);
            ModelObserver<String> pick = field(s.game.top(), "listener");
            s.game.run(() -> pick.onChanged("DE"));
            s.await("the saved country", () -> "DE".equals(alice.fields.get(229)));

            // A new name costs the name change's price (1000 coins) after its confirmation, which reads the price
            // list's price though the shop was never opened: one coin short, the stand-in refuses it and the name
            // stays; with enough, the name changes and the price is taken.
            PlayerAccountScene renaming = open(s);
            RegistrationFormSprite renameForm = field(renaming, "editPanel");
            alice.fields.put(159, "999");
            s.game.run(() -> renameForm.userNameField.setValue("Alicia"));
            confirmSave(s, renaming);
            s.await("the refusal", () -> SceneManager.getInstance().getTop() instanceof DialogScene d && d.text != null && d.text.contains("coins"));
            assertEquals("Alice", alice.name);
            assertEquals("999", alice.fields.get(159));
            s.game.run(() -> ((DialogScene) SceneManager.getInstance().getTop()).close());
            alice.fields.put(159, "1100");
            confirmSave(s, renaming);
            // The stand-in sets the name before it takes the price: both are awaited, and the reply's close of the form.
            s.await("the new name and its price", () -> "Alicia".equals(alice.name) && "100".equals(alice.fields.get(159))
                    && !SceneManager.isInStackScene(renaming));

            // The "Logout" button, after its confirmation, logs out.
            PlayerAccountScene again = open(s);
            s.game.run(() -> click(field(again, "changeNameButton")));
            s.await("the confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
            s.game.run(() -> click(((ConfirmationDialogScene) SceneManager.getInstance().getTop()).okButton));
            s.await("the logout", () -> alice.code == null);
            assertFalse(s.game.call(() -> ServerGame.canvas().isLoggedIn()));

            // The guest who logs in next has none of Alice's biography and password, and leaves its untouched form without a question.
            s.game.run(() -> LoginScene2.loginWithMethod(new LoginScene2.LoginParams(), LoginMethod.Guest));
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn() && !"Alicia".equals(ServerGame.canvas().loggedPlayer.name));
            assertTrue(s.game.call(() -> CalneNixCanvas.isEmpty(ServerGame.canvas().loggedPlayer.logo)));
            PlayerAccountScene guest = open(s);
            assertEquals("", s.game.call(((RegistrationFormSprite) field(guest, "editPanel")).passwordField::getValue));
            s.game.tap(s.game.call(() -> HeadlessGame.find(guest.getRootLayer(), w -> w instanceof IconTextButton b && HeadlessGame.<Integer>field(b, "hotKey") == 8)));
            s.await("the form left or a question", () -> !SceneManager.isInStackScene(guest)
                    || SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
            assertFalse(s.game.call(() -> SceneManager.isInStackScene(guest)));
        }
    }

    /** Presses the button, as a tap on it does. */
    private static void click(IconTextButton button) {
        button.getActionListener().onClick(null, button);
    }

    /** Saves the form, and confirms the name change's price, which the confirmation reads as 1,000. */
    private static void confirmSave(ServerGame s, PlayerAccountScene scene) throws InterruptedException {
        s.game.run(() -> call(scene, "onSaveClicked"));
        s.await("the price's confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
        String price = new TextBuilder().appendCountAlt(1000).toString();
        assertTrue(s.game.call(() -> ((DialogScene) SceneManager.getInstance().getTop()).text.contains(price)));
        s.game.run(() -> click(((ConfirmationDialogScene) SceneManager.getInstance().getTop()).okButton));
    }

    private static PlayerAccountScene open(ServerGame s) throws InterruptedException {
        s.game.run(PlayerAccountScene::open);
        s.await("the account screen", () -> SceneManager.getInstance().getTop() instanceof PlayerAccountScene);
        return (PlayerAccountScene) s.game.top();
    }

    private static void call(Object owner, String name) {
        try {
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
