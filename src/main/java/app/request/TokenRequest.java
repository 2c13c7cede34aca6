/*
 * Sends command 84 asking the server to record a token item, with its ordinal, a purchase time and
 * a quantity under tag 345. It reports success only when the shared reply parsing found the reply
 * and the server accepted the command.
 */
package app.request;

import protocol.Request;
import protocol.RequestNode;
import app.shop2.ItemType;

public class TokenRequest extends ShopRequest {
    private final ItemType item;
    private final long timestamp;
    private final int quantity;

    public TokenRequest(ItemType tokenType, long purchaseTime, int quantity) {
        super((byte) 84);
        this.item = tokenType;
        this.timestamp = purchaseTime;
        this.quantity = quantity;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);

        RequestNode shopNode = addRootNode(request);
        RequestNode itemNode = addChildNode(shopNode, (short) 345);
        setIntParam(itemNode, (short) 3, item.ordinal());
        setLongParam(itemNode, (short) 140, timestamp);
        setIntParam(itemNode, (short) 72, quantity);

        return request;
    }

    @Override
    public boolean hasPayload() {
        boolean result = super.hasPayload();

        if (result) {
            result = succeeded;
        }
        return result;
    }
}
