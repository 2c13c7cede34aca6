package calnenix.scene.iap;

import static calnenix.scene.iap.ShopSceneTest.buy;
import static calnenix.scene.iap.ShopSceneTest.field;
import static calnenix.scene.iap.ShopSceneTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

import app.battle.CommandType;
import app.shop.TransactionHistoryScene;
import app.shop.TransactionList;
import app.shop2.ItemType;
import app.shop2.Transaction;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;

/** Coins given to another player through the stand-in, and the gift in the shop's history. */
public class GiftHistoryTest {

    @Test
    public void giftsCoinsAndShowsTheHistory() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            ShopScene shop = open(s, ShopScene.ShopTab.SHOP);
            s.await("the price list", () -> ItemType.GIFT_TO_PLAYER.price == 100);
            CommandType receiver = new CommandType();
            receiver.id = bob.player.id;
            receiver.name = "Bob";
            buy(s, ItemType.GIFT_TO_PLAYER, receiver);
            s.await("the balance after the gift", () -> ServerGame.canvas().loggedPlayer.getCoins() == 150);
            assertEquals("350", bob.player.fields.get(159));

            s.game.run(() -> ShopScene.openTab(ShopScene.ShopTab.HISTORY));
            s.await("the history tab", () -> SceneManager.getInstance().getTop() instanceof ShopScene top && top != shop);
            TransactionHistoryScene history = field(s.game.top(), "historyPanel");
            TransactionList list = field(history, "transactionList");
            // The list takes the tab's width and lays out its rows.
            s.await("the history laid out", () -> list.getParent() == history && list.hasPositiveSize() && list.getChildCount() > 0);
            Transaction gift = s.game.call(() -> (Transaction) ((List<?>) field(field(list, "items"), "items")).get(1));
            assertSame(ItemType.GIFT_TO_PLAYER, gift.getSku());
            assertEquals("Bob", gift.getReceiver().name);
            assertEquals(-100, gift.getUnicoinsAfter());
        }
    }

}
