package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Android store reports it, read from its JSON; the signed JSON is the receipt.
 */
public class IabPurchase extends PurchaseInfo {
    private final String signature;

    public IabPurchase(ProductInfo.ProductType type, String json, String signature) throws JSONException {
        super(type);
        JSONObject o = new JSONObject(json);
        this.orderId = o.optString("orderId");
        this.productId = o.optString("productId");
        this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
        this.receipt = json;
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }
}
