package calnenix.scene.iap;

import static calnenix.HeadlessGame.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.junit.Test;

import app.battle.DailyChallengeState;
import app.command.ServerCommand;
import app.session.LoginMethod;
import app.session.LoginScene2;
import app.shop.ShopScene2;
import app.shop.TransactionHistoryScene;
import app.shop.TransactionList;
import app.shop2.ItemType;
import app.ui3.Country;
import app.ui3.LoadingScreen;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import calnenix.HeadlessGame;
import calnenix.menu.MenuBuilder;
import calnenix.scene.list.ItemBrowserScene;
import calnenix.scene.player.PlayerAccountScene;
import calnenix.scene.player.PlayerProfileScene;
import calnenix.scene.player.SelectCountryDialogScene;
import game.scene.SceneManager;
import server.Players;
import server.ServerGame;

/** The shop against the server's stand-in: its prices, buying with coins, the bank's unpaid store, and what is bought held. */
public class ShopSceneTest {

    @Test
    public void showsThePricesBuysWithCoinsAndTheBankAnswersUnpaid() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            // A new item of the shop counts on the lobby's shop button.
            calnenix.scene.games.OnlineGameTest.toCurrentGames(s);
            app.ui3.CountBadge badge = field(field(ServerGame.canvas().currentGamesScene, "playableGamesPanel"), "shopBadge");
            s.game.run(() -> {
                ShopScene.saveTokenState(1);
                ServerGame.canvas().currentGamesScene.requestRefresh();
            });
            s.await("the shop's badge", () -> badge.count == 1);
            ShopScene shop = open(s, ShopScene.ShopTab.SHOP);
            s.await("the price list", () -> ItemType.UNDO_TURN_TOKEN.price == 10 && ItemType.PREMIUM_ACCOUNT_FOR_365_DAYS.price == 8000);
            ShopScene2 panel = field(shop, "shopPanel");
            s.await("the items shown", () -> !((List<?>) field(panel, "itemViews")).isEmpty());
            assertFalse(s.game.call(() -> ItemType.UNIT_3_PACK_BLASTERS.isEnabled()));

            Players.Player me = s.server.players.byId(ServerGame.canvas().loggedPlayer.id);
            // The history tab, seen before the purchase, lists it when the player comes back to it.
            TransactionHistoryScene history = field(shop, "historyPanel");
            s.game.run(() -> shop.getTabGroup().select(history));
            LoadingScreen empty = field(history, "loadingPanel");
            String none = s.game.call(() -> UiFactory.getInstance2().getMessageText(1184));
            s.await("the empty history", () -> empty.getParent() == history && empty.getLabel().getText().startsWith(none));
            s.game.run(() -> shop.getTabGroup().select(panel));
            buy(s, ItemType.UNDO_TURN_TOKEN);
            s.await("the new balance", () -> ServerGame.canvas().loggedPlayer.getCoins() == 240);
            assertEquals("240", me.fields.get(159));
            s.game.tap(s.game.button("Ok"));
            s.await("the shop again", () -> SceneManager.getInstance().getTop() == shop);
            s.game.run(() -> shop.getTabGroup().select(history));
            TransactionList list = field(history, "transactionList");
            s.await("the purchase listed", () -> list.getParent() == history && ((List<?>) field(field(list, "items"), "items")).size() == 2);

            // The bank's store answers unpaid: the bank shows the shop's message.
            s.game.run(() -> SceneManager.pushScene(new ShopScene(ShopScene.ShopTab.BANK)));
            s.await("the bank", () -> SceneManager.getInstance().getTop() != shop && SceneManager.getInstance().getTop() instanceof ShopScene);
            ShopScene2 bank = field(s.game.top(), "bankPanel");
            String message = s.game.call(() -> UiFactory.getInstance2().getPeriodText(1164));
            s.await("the store's message", () -> {
                String shown = field(bank, "errorMessage");
                return shown != null && shown.startsWith(message);
            });
            // Retry asks the store again, which answers on a later frame: its message comes back.
            LoadingScreen view = field(bank, "messageView");
            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getText(279))));
            s.await("the store's message again", () -> view.getLabel().getText().startsWith(message));

            // What is bought for good is held: a flag pack bought from the account's flag choice saves the picked
            // flag and is no longer sold, also after a new login; premium days make the player premium until their
            // end, days bought on a running premium adding to it.
            DailyChallengeState player = ServerGame.canvas().loggedPlayer;
            me.fields.put(159, "1000");
            s.game.run(() -> PlayerAccountScene.openWithMode(PlayerAccountScene.AccountEditMode.SELECT_COUNTRY));
            s.await("the flag choice", () -> SceneManager.getInstance().getTop() instanceof SelectCountryDialogScene);
            ItemBrowserScene choice = s.game.call(() -> (ItemBrowserScene) HeadlessGame.find(SceneManager.getInstance().getTop().getRootLayer(), w -> w instanceof ItemBrowserScene));
            Country sign = s.game.call(() -> choice.catalog.countriesWithFlag(ItemType.FLAG_PACK_ZODIAC).get(0));
            s.game.run(() -> choice.selectItem(sign));
            s.await("the pack's dialog", () -> SceneManager.getInstance().getTop() instanceof ConfigureUnicoinSkuDialogScene);
            s.game.frames(2);
            confirm(s, (ConfigureUnicoinSkuDialogScene) s.game.top());
            s.game.tap(s.game.button("Ok"));
            s.await("the picked flag saved", () -> sign.isoCode.equals(me.fields.get(229)));
            assertTrue(s.game.call(() -> ItemType.FLAG_PACK_ZODIAC.isBlockedFor(player)));

            buy(s, ItemType.PREMIUM_ACCOUNT_FOR_2_DAYS);
            s.await("the new balance", () -> player.getCoins() == 700);
            long twoDays = 2 * 86_400_000L;
            assertTrue(s.game.call(player::isSubscribed));
            assertEquals(System.currentTimeMillis() + twoDays, player.expiryDate.getTime(), 60_000d);
            s.game.tap(s.game.button("Ok"));
            // The own profile, as the menu bar opens it, reads the premium's time left once.
            s.game.run(() -> PlayerProfileScene.openProfile(player.id));
            s.await("the own profile", () -> SceneManager.getInstance().getTop() instanceof PlayerProfileScene p && p.profile.id == player.id);
            String left = s.game.call(() -> ServerGame.canvas().getText(1681));
            MenuBuilder rows = field(field(s.game.top(), "profileTab"), "items");
            assertTrue(s.game.call(() -> rows.items.stream().anyMatch(i -> i.label != null && i.label.startsWith(left)
                    && i.value.matches("1d 23h \\d+m"))));
            // Its statistics' rating row reads the rating (55) that the profile gives.
            String rating = s.game.call(() -> ServerGame.canvas().getText(1110));
            assertTrue(s.game.call(() -> rows.items.stream().anyMatch(i -> i.label != null && i.label.startsWith(rating)
                    && i.value != null && i.value.replaceAll("\\D", "").equals("1000"))));
            buy(s, ItemType.PREMIUM_ACCOUNT_FOR_2_DAYS);
            s.await("the next balance", () -> player.getCoins() == 600);
            assertEquals(System.currentTimeMillis() + 2 * twoDays, player.expiryDate.getTime(), 60_000d);

            // A new login reads both back; a premium whose end has passed is over.
            login(s);
            assertTrue(s.game.call(() -> player.isSubscribed() && player.owns(ItemType.FLAG_PACK_ZODIAC)));
            // The premium's end moves to the past; the requests sent before are answered before the next login, so that no
            // reply made while the premium still ran comes after its reply (those sent later carry the premium's end).
            me.fields.put(337, Long.toString(System.currentTimeMillis() - 1));
            s.await("the requests answered", () -> IntStream.range(0, 128).noneMatch(ServerCommand::isActive));
            login(s);
            assertFalse(s.game.call(() -> player.isPremium() || !player.owns(ItemType.FLAG_PACK_ZODIAC)));
        }
    }

    /** Logs in again as the same guest, the player's flags and premium's end forgotten before. */
    private static void login(ServerGame s) throws InterruptedException {
        AtomicReference<Boolean> login = new AtomicReference<>();
        s.game.run(() -> {
            ServerGame.canvas().loggedPlayer.mask = 0;
            ServerGame.canvas().loggedPlayer.expiryDate = null;
            LoginScene2.LoginParams params = new LoginScene2.LoginParams();
            params.addCallback(login::set);
            LoginScene2.loginWithMethod(params, LoginMethod.Guest);
        });
        s.await("the login", () -> login.get() != null);
        assertTrue(login.get());
    }

    /** Logs in as a guest and opens the shop at the tab, as the shop button does. */
    static ShopScene open(ServerGame s, ShopScene.ShopTab tab) throws InterruptedException {
        s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
        s.game.run(() -> ShopScene.openTab(tab));
        s.await("the shop", () -> SceneManager.getInstance().getTop() instanceof ShopScene);
        return (ShopScene) s.game.top();
    }

    /** Buys one of the item in its dialog, confirming the price. */
    static void buy(ServerGame s, ItemType item) throws InterruptedException {
        confirm(s, open(s, item));
    }

    /** Opens the item's dialog, as its tile does. */
    static ConfigureUnicoinSkuDialogScene open(ServerGame s, ItemType item) throws InterruptedException {
        s.game.run(() -> ShopScene.showSkuThenRun(item, null, null));
        s.await("the item's dialog", () -> SceneManager.getInstance().getTop() instanceof ConfigureUnicoinSkuDialogScene);
        s.game.frames(2);
        return (ConfigureUnicoinSkuDialogScene) s.game.top();
    }

    /** Presses the dialog's buy button and confirms the price. */
    public static void confirm(ServerGame s, ConfigureUnicoinSkuDialogScene dialog) throws InterruptedException {
        s.game.run(() -> click(field(dialog, "confirmButton")));
        s.await("the confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmPurchaseDialogScene);
        s.game.run(() -> click(((ConfirmPurchaseDialogScene) SceneManager.getInstance().getTop()).confirmButton));
    }

    private static void click(IconTextButton button) {
        button.getActionListener().onClick(null, button);
    }
}
