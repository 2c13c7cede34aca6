package app.billing;

/**
 * A purchase the store reports: its product, order, token and payload.
 */
public abstract class PurchaseInfo {
    protected final ProductInfo.ProductType type;
    protected String productId;
    protected String orderId;
    protected String purchaseToken;
    protected String developerPayload = "";
    protected String payload = "";
    protected String receipt;

    protected PurchaseInfo(ProductInfo.ProductType type) {
        this.type = type;
    }

    public ProductInfo.ProductType getType() {
        return type;
    }

    public String getProductId() {
        return productId;
    }

    public String getSku() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload == null ? "" : developerPayload;
        this.payload = this.developerPayload;
    }

    /** The game's payload: "<playerId>-<sku>", with "::sio<offer>" for a special offer. */
    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /** What the server checks the purchase with. */
    public String getReceipt() {
        return receipt;
    }
}
