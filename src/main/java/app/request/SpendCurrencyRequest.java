/*
 * Spends virtual currency on an item as command 58 and, on success, logs the spend with the
 * platform's event logger. The payload sends the item ordinal, the transaction reference, both
 * prices and the quantity under tag 280, plus the recipient id for player gifts. hasPayload reuses
 * the shared reply parsing, then turns the result false if the server refused.
 */
package app.request;

import app.battle.CommandType;
import protocol.Request;
import protocol.RequestNode;
import app.render.AppInstance;
import app.shop2.ItemType;
import java.util.HashMap;

public class SpendCurrencyRequest extends ShopRequest {
    private final ItemType item;
    private final String reference;
    private final int amount;
    private final CommandType gift;

    public SpendCurrencyRequest(ItemType spendItem, String transactionId, int quantity, CommandType giftHost) {
        super((byte) 58);
        this.item = spendItem;
        this.reference = transactionId;
        this.amount = quantity;
        this.gift = giftHost;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);

        RequestNode shopNode = addRootNode(request);
        RequestNode itemNode = addChildNode(shopNode, (short) 280);
        setIntParam(itemNode, (short) 3, item.ordinal());
        setStringParam(itemNode, (short) 224, reference);
        setIntParam(itemNode, (short) 283, item.getPrice());
        // The gem price is sent as thousandths, the same scale item updates read back, so 2.5
        // becomes 2500.
        setIntParam(itemNode, (short) 382, (int) (item.getGemPrice() * 1000f));
        setIntParam(itemNode, (short) 289, amount);

        if (item == ItemType.GIFT_TO_PLAYER) {
            // gift must be non-null for GIFT_TO_PLAYER. For other items it is never read.
            setIntParam(itemNode, (short) 334, gift.id);
        }
        return request;
    }

    @Override
    public boolean hasPayload() {
        boolean result = super.hasPayload();

        if (result = succeeded) {
            // Any positive gem price makes the spend count as unigems, otherwise as unicoins. For
            // example, gemPrice 0, price 30 and amount 2 log an amount of 60, truncated to int.
            String purchaseTag = "buy_" + ((item.gemPrice > 0.0f) ? "unigems" : "unicoins") + "_product";
            float price = ((item.gemPrice > 0.0f) ? item.gemPrice : item.price) * amount;
            HashMap<String, String> params = new HashMap<>();
            params.put("currency", item.gemPrice > 0.0f ? "unigems" : "unicoins");
            params.put("amount", String.valueOf((int) price));
            params.put("product", item.name());
            AppInstance.getInstance().getPlatform().logEvent("purchase", "virtual_currency_spent", "virtual_currency_spent", params);
            // This second event carries item.getPrice() rather than the computed total.
            AppInstance.getInstance().getPlatform().logEvent("purchase", purchaseTag, purchaseTag, item.getPrice());

        }
        return result;
    }
}
