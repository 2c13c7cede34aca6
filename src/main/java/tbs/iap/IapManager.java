/*
 * Wraps InAppBillingHelper as the game's BillingService and as a lifecycle part of the activity.
 * Setup starts in the constructor, with onPurchaseFinished as the purchase callback.
 * requestPurchase records the product's payload and a single pending listener, then launches the
 * store flow on the UI thread; onPurchaseFinished hands the mapped result to that listener and
 * clears it. requestInventory splits purchases into one-time and subscription lists and refreshes
 * the subscription flag. The helper is disposed when the activity is destroyed.
 */
package tbs.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.billing.BillingService;
import app.billing.IabPurchase;
import app.billing.InAppBillingHelper;
import app.billing.ProductInfo;
import app.billing.PurchaseInfo;

import tbs.LifecycleFacade;

/**
 * The Android store's billing for the game, on top of InAppBillingHelper: lists the products and
 * purchases, buys with a payload it keeps per product, consumes, and follows the activity.
 */
public class IapManager implements BillingService, LifecycleFacade {

    private final Activity activity;
    private final InAppBillingHelper helper;
    /**
     * Last payload per product id; a new purchase of the same product replaces it.
     */
    private final Map<String, String> payloads = new HashMap<>();
    /**
     * Holds one listener only; a second requestPurchase before the first finishes replaces it.
     */
    private PurchaseListener purchaseListener;
    private boolean activeSubscription;

    public IapManager(Activity activity, String base64PublicKey) {
        this.activity = activity;
        this.helper = new InAppBillingHelper(activity, base64PublicKey);
        // Purchase results from the helper arrive at onPurchaseFinished.
        helper.startSetup(null, this::onPurchaseFinished);
    }

    private void onPurchaseFinished(app.billing.IabResult result, IabPurchase purchase) {
        // The listener is taken and cleared before the call, so each result reaches it at most
        // once; the helper's active-flow flag is also reset.
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        helper.purchaseFlowActive = false;
        if (listener != null) {
            listener.onPurchase(InAppBillingHelper.mapResponseCode(result.getResponseCode()), result.getMessage(), purchase);
        }
    }

    /** The payload the game gave when it started buying the product. */
    public String getDeveloperPayloadFromCache(String productId) {
        String payload = payloads.get(productId);
        // Unknown products give "" rather than null.
        return payload != null ? payload : "";
    }

    public boolean isReady() {
        return helper.isReady();
    }

    /** True when the last inventory held a subscription. */
    public boolean hasActiveSubscription() {
        return activeSubscription;
    }

    @Override
    public String getImplementationName() {
        return "Google Play Billing";
    }

    /** The store id the server knows the Play Store by. */
    @Override
    public int getIapAppStoreId() {
        return 0;
    }

    @Override
    public void requestInventory(final InventoryListener listener) {
        helper.queryInventoryAsync((result, inventory) -> {
            List<PurchaseInfo> purchases = new ArrayList<>();
            List<PurchaseInfo> subscriptions = new ArrayList<>();
            // Anything not typed as a subscription goes into the one-time purchases.
            for (PurchaseInfo purchase : inventory.getAllPurchases()) {
                if (purchase.getType() == ProductInfo.ProductType.SUBS_SKU) {
                    subscriptions.add(purchase);
                } else {
                    purchases.add(purchase);
                }
            }
            // Any subscription in the inventory sets the flag, and an inventory without one clears
            // it.
            activeSubscription = !subscriptions.isEmpty();
            listener.onInventory(InAppBillingHelper.mapResponseCode(result.getResponseCode()), result.getMessage(),
                    inventory.getAllSkuDetails(), purchases, subscriptions);
        });
    }

    @Override
    public void requestPurchase(String payload, ProductInfo product, PurchaseListener listener) {
        payloads.put(product.getSku(), payload);
        purchaseListener = listener;
        // The payload and listener are stored on the caller's thread before the flow starts; only
        // the launch is posted to the UI thread.
        activity.runOnUiThread(() -> helper.launchPurchaseFlow(activity, product.getSku()));
    }

    @Override
    public void consumePurchase(PurchaseInfo purchase) {
        helper.consume(purchase);
    }

    @Override
    public void manageSubscription(String sku) {
        // Opens the store's subscription page for this sku and package in whatever activity
        // handles the link.
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package="
                + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void invalidateCache() {
        // Clears a static cache, so every helper is affected, not just this one.
        InAppBillingHelper.skuDetailsCache.clear();
    }

    @Override
    public String getSubscriptionsLegalAgreement() {
        return "Payment is charged to your Google Play account. The subscription renews unless it is cancelled"
                + " at least 24 hours before the end of the period, in the Play Store's subscriptions.";
    }

    @Override
    public void androidOnDestroy() {
        // Releases the helper when the activity is destroyed.
        helper.dispose();
    }
}
