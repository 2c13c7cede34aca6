package calnenix.scene.iap;

import static calnenix.scene.iap.ShopSceneTest.confirm;
import static calnenix.HeadlessGame.field;
import static calnenix.scene.iap.ShopSceneTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import app.session.InfoRequest;
import app.shop.TransactionHistoryScene;
import app.shop.TransactionList;
import app.shop2.ItemType;
import app.shop2.Transaction;
import app.widget.IconTextButton;
import calnenix.HeadlessGame;
import calnenix.scene.dialog.AddFriendDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.player.FriendsTest;
import calnenix.scene.player.SelectPlayerDialogScene;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;

/** Coins given to another player through the stand-in, and the gift in the shop's history. */
public class GiftHistoryTest {

    @Test
    public void giftsCoinsAndShowsTheHistory() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            // Field 229 holds Bob's country code; the flag check at the end looks for the glyph of
            // this code.
            bob.player.fields.put(229, "FR");
            ShopScene shop = open(s, ShopScene.ShopTab.SHOP);
            // Waiting for the gift's price of 100 makes the balance checks below run against a
            // known price.
            s.await("the price list", () -> ItemType.GIFT_TO_PLAYER.price == 100);
            // Bob saves his account as its form does: the visibility that 14 reads goes back in 13, and keeps him listed.
            InfoRequest account = s.game.call(InfoRequest::new);
            account.responseBody = bob.send(14, "");
            // The stored reply is parsed on the game's thread before its info is read on the next
            // line.
            s.game.run(account::hasPayload);
            bob.send(13, "<20>Bob</20><93>" + account.info.visibility.ordinal() + "</93>");
            // The receiver is picked among the friends from the dialog's recipient button.
            FriendsTest.enter(s, s.game.call(AddFriendDialogScene::new), "Bob");
            s.await("the friend added", () -> SceneManager.getInstance().getTop() instanceof DialogScene d && d.getRootLayer().toString().contains("Friend added"));
            s.game.run(() -> ((DialogScene) SceneManager.getInstance().getTop()).close());
            ConfigureUnicoinSkuDialogScene dialog = open(s, ItemType.GIFT_TO_PLAYER);
            s.game.tap((IconTextButton) field(dialog, "recipientButton"));
            s.await("the friends", () -> SceneManager.getInstance().getTop() instanceof SelectPlayerDialogScene);
            SelectPlayerDialogScene friends = (SelectPlayerDialogScene) s.game.top();
            // A single row means Bob is the only friend offered; tapping it picks him.
            s.await("Bob's row", () -> friends.playerList.getChildCount() == 1);
            s.game.tap(friends.playerList.getChild(0));
            // The purchase dialog is back on top only after the picker has closed with a receiver
            // set.
            s.await("the receiver", () -> dialog.giftRecipient != null && SceneManager.getInstance().getTop() == dialog);
            confirm(s, dialog);
            // Trace: 250 coins at login less the 100 of the gift leaves 150, and Bob's coins field
            // 159 goes from 250 to 350.
            s.await("the balance after the gift", () -> ServerGame.canvas().loggedPlayer.getCoins() == 150);
            assertEquals("350", bob.player.fields.get(159));

            s.game.run(() -> ShopScene.openTab(ShopScene.ShopTab.HISTORY));
            // openTab pushes a new ShopScene, so the wait looks for one other than the first shop.
            s.await("the history tab", () -> SceneManager.getInstance().getTop() instanceof ShopScene top && top != shop);
            TransactionHistoryScene history = field(s.game.top(), "historyPanel");
            TransactionList list = field(history, "transactionList");
            // The list takes the tab's width and lays out its rows.
            s.await("the history laid out", () -> list.getParent() == history && list.hasPositiveSize() && list.getChildCount() > 0);
            // The gift is read at index 1 of the list's item model, matching the two entries one
            // purchase yields.
            Transaction gift = s.game.call(() -> (Transaction) ((List<?>) field(field(list, "items"), "items")).get(1));
            assertSame(ItemType.GIFT_TO_PLAYER, gift.getSku());
            assertEquals("Bob", gift.getReceiver().name);
            // The value checked is -100, the amount given, not the 150 left.
            assertEquals(-100, gift.getUnicoinsAfter());

            // Bob gives 100 back: the history tab lists it as a gain, and its top bar reads the new balance.
            bob.send(58, "<280 3=\"" + ItemType.GIFT_TO_PLAYER.ordinal() + "\" 289=\"1\" 334=\"" + s.game.call(() -> ServerGame.canvas().loggedPlayer.id) + "\"/>");
            // The current shop is kept so that the wait below can tell it apart from the one
            // openTab pushes next.
            ShopScene first = (ShopScene) s.game.top();
            s.game.run(() -> ShopScene.openTab(ShopScene.ShopTab.HISTORY));
            s.await("the history tab again", () -> SceneManager.getInstance().getTop() instanceof ShopScene top && top != first);
            TransactionList again = field(field(s.game.top(), "historyPanel"), "transactionList");
            // Three items: the two listed before plus the gift received.
            s.await("the gift received listed", () -> again.getChildCount() > 0 && ((List<?>) field(field(again, "items"), "items")).size() == 3);
            assertTrue(s.game.call(() -> HeadlessGame.find(again, w -> w.toString().contains("+100")) != null));
            // Bob chose France: his gift row marks him with its flag.
            assertTrue(s.game.call(() -> HeadlessGame.find(again, w -> w instanceof app.widget.BitmapLabel l && l.getText().indexOf(app.chat2.ChatText.glyphForName("FR")) >= 0) != null));
            // 250 is the 150 left after the gift plus the 100 received.
            assertEquals(250, (int) s.game.call(() -> ServerGame.canvas().loggedPlayer.getCoins()));
        }
    }

}
