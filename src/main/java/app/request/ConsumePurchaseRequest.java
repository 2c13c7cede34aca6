/*
 * Reports a store purchase to the server as command 56 and, once the server accepts it, consumes
 * the purchase through the platform billing service unless it is a subscription. The constructor
 * looks up the billing service once. buildRequestPayload packs the purchase and product fields
 * under node 284. hasPayload runs the shared reply parsing first and only then decides whether to
 * consume.
 */
package app.request;

import app.billing.BillingService;
import app.billing.ProductInfo;
import app.billing.PurchaseInfo;
import protocol.Request;
import protocol.RequestNode;
import app.render.AppInstance;

public class ConsumePurchaseRequest extends ShopRequest {
    private final PurchaseInfo purchase;
    private final ProductInfo product;
    private final BillingService billing;

    public ConsumePurchaseRequest(PurchaseInfo purchaseInfo, ProductInfo productInfo) {
        super((byte) 56);
        purchase = purchaseInfo;
        product = productInfo;
        billing = AppInstance.getInstance().getPlatform().getBillingService();
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);

        RequestNode shopNode = addRootNode(request);
        RequestNode updateNode = addChildNode(shopNode, (short) 284);
        addStringChild(updateNode, (short) 285, purchase.getOrderId());
        addStringChild(updateNode, (short) 221, purchase.getPurchaseToken());
        addStringChild(updateNode, (short) 286, purchase.getDeveloperPayload());
        // A null product sends empty strings for both SKU and price instead of failing.
        addStringChild(updateNode, (short) 287, product == null ? "" : product.getSku());
        addStringChild(updateNode, (short) 288, product != null ? product.getPrice() : "");
        addStringChild(updateNode, (short) 219, AppInstance.getInstance().getPackageName());
        addIntChild(updateNode, (short) 296, billing.getIapAppStoreId());
        addStringChild(updateNode, (short) 381, purchase.getReceipt());
        // Falls back to "XX" when the player has no ip_country_bigram setting.
        addStringChild(updateNode, (short) 229, canvas.loggedPlayer.getSetting("ip_country_bigram", "XX"));

        return request;
    }

    @Override
    public boolean hasPayload() {
        boolean result = super.hasPayload();

        if (result) {
            // The assignment turns the result false when the server refused, so a refused purchase
            // is never consumed. Subscription purchases are left unconsumed even on success.
            if ((result = succeeded) && !purchase.getType().equals(ProductInfo.ProductType.SUBS_SKU)) {
                billing.consumePurchase(purchase);
            }
        }
        return result;
    }
}
