package app.billing;

import java.util.List;

/**
 * A store's billing: lists the products and the purchases the user owns, buys and consumes.
 * Each platform hands in its own through AdsHandler.getBillingService().
 */
public interface BillingService {

    /** Receives the store's products and the user's purchases; error 0 is success. */
    interface InventoryListener {
        void onInventory(int error, String details, List<ProductInfo> products, List<PurchaseInfo> purchases,
                List<PurchaseInfo> subscriptions);
    }

    /** Receives the outcome of a purchase; error 0 is success, 1 a cancel. */
    interface PurchaseListener {
        void onPurchase(int error, String details, PurchaseInfo purchase);
    }

    String getImplementationName();

    /** The store's id sent to the server with a purchase. */
    int getIapAppStoreId();

    void requestInventory(InventoryListener listener);

    void requestPurchase(String payload, ProductInfo product, PurchaseListener listener);

    void consumePurchase(PurchaseInfo purchase);

    void manageSubscription(String sku);

    void invalidateCache();

    String getSubscriptionsLegalAgreement();
}
