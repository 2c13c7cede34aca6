/*
 * Connects to the Play Billing client, loads product details, queries owned purchases, starts
 * purchase flows and consumes purchases. startSetup must run first: it builds the client with a
 * listener that passes new purchase lists to processPurchases, and the helper counts as set up
 * only once the connection callback reports code 0. queryInventoryAsync fills the static
 * skuDetailsCache when details of a type are missing, then queries "inapp" and "subs" purchases
 * into an Inventory. processPurchases handles both paths, sending some subscriptions for
 * acknowledgement, adding estimated spending to a persistent counter, logging an IAP event and
 * calling the listeners.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import app.billing.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import y1.j_2;

import app.render.AppInstance;
import app.render.GameApplication;
import jg.platform.iap.impl.GooglePlayBilling;
import app.billing.ProductInfo;
import app.billing.PurchaseInfo;

public class InAppBillingHelper {
    /**
     * Shared by all instances and kept after dispose; keyed by each ProductDetails' c() value, the
     * same value SkuDetails uses as productId, so launchPurchaseFlow can look details up by
     * product id.
     */
    public static HashMap<String, ProductDetails> skuDetailsCache = new HashMap<>();
    private BillingClient billingClient;
    String base64PublicKey;
    Context context;
    boolean debug = false;
    boolean disposed = false;
    private y1.i_2 listener;
    String tag = "IabHelper";
    public boolean purchaseFlowActive = false;
    /**
     * Set only in startSetup's connection callback on code 0 and cleared by dispose; isReady
     * depends on it.
     */
    boolean setupDone = false;
    boolean asyncInProgress = false;
    boolean subscriptionsUpdateSupported = false;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult iabResult, IabPurchase purchaseInfo);
    }

    public interface OnQueryFinishedListener {
        void onQueryFinished(IabResult iabResult, Inventory inventory);
    }

    public InAppBillingHelper(Context context, String str) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = str;
        logDebug("IAB helper created.");
    }

    private void checkNotDisposed() {
        if (this.disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Counts cached details whose d() equals the type string; queryInventoryAsync treats a zero
     * count for "inapp" or "subs" as details still to be queried.
     */
    private int countSkuDetails(String str) {
        int i = 0;
        for (ProductDetails productDetails : skuDetailsCache.values()) {
            if (productDetails.d().equals(str)) {
                i++;
            }
        }
        return i;
    }

    /**
     * Receives the client's reply to a subscription acknowledgement sent by processPurchases; code
     * 0 logs a debug line, anything else an error with the a() message.
     */
    private void handleAcknowledge(BillingResult responseCode) {
        if (responseCode.b() == 0) {
            logDebug("acknowledgePurchase OK");
        } else {
            logError("acknowledgePurchase failed: " + responseCode.a());
        }
    }

    /**
     * Both queries share one Inventory, so the listener is called twice, each time with whatever
     * purchases have been added so far; which call comes first depends on the client.
     */
    private void queryPurchases(OnQueryFinishedListener onQueryFinishedListener) {
        Inventory inventory = new Inventory(skuDetailsCache);
        queryPurchasesAsync("inapp", inventory, onQueryFinishedListener);
        queryPurchasesAsync("subs", inventory, onQueryFinishedListener);
    }

    private void onSkuDetailsResponse(Runnable runnable, BillingResult billingResult, List<ProductDetails> list) {
        // Only a code-0 result stores details and runs the runnable; otherwise the chain stops, so
        // later queries and the caller's listener are not reached.
        if (billingResult.b() == 0) {
            for (ProductDetails productDetails : list) {
                logDebug("Got sku details: " + new SkuDetails(productDetails));
                skuDetailsCache.put(productDetails.c(), productDetails);
            }
            runnable.run();
        }
    }

    private void onQueryPurchases(Inventory inventory, OnQueryFinishedListener onQueryFinishedListener, BillingResult billingResult, List<Purchase> list) {
        processPurchases(billingResult, list, inventory, null, onQueryFinishedListener);
    }

    private void processPurchases(BillingResult billingResult, List<Purchase> list, Inventory inventory, OnPurchaseFinishedListener onPurchaseFinishedListener, OnQueryFinishedListener onQueryFinishedListener) {
        IabResult iabResult = new IabResult(billingResult.b(), billingResult.a());
        // On a non-zero code no purchases are processed, but the query listener still receives the
        // failing result and the unchanged inventory.
        if (billingResult.b() == 0) {
            for (Purchase purchase : list) {
                try {
                    // Only purchases whose b() is 1 are handled; others are skipped without any
                    // callback.
                    if (purchase.b() == 1) {
                        ProductInfo.ProductType productType = purchase.f() ? ProductInfo.ProductType.SUBS_SKU : ProductInfo.ProductType.IAP_SKU;
                        // Subscriptions whose e() is false go to the client for acknowledgement;
                        // the outcome is only logged by handleAcknowledge.
                        if (productType == ProductInfo.ProductType.SUBS_SKU && !purchase.e()) {
                            this.billingClient.a(y1.a_2.b().b(purchase.c()).a(), responseCode -> handleAcknowledge(responseCode));
                        }
                        IabPurchase purchaseInfo = new IabPurchase(productType, purchase.a(), purchase.d());
                        // The payload is looked up in the IAP manager's cache by product id, not
                        // read from the purchase.
                        purchaseInfo.setDeveloperPayload(AppInstance.getInstance().getPlatform().getIapManager().getDeveloperPayloadFromCache(purchaseInfo.getProductId()));
                        // Spending is recorded only when the inventory holds details for this
                        // product; otherwise the purchase is still added and reported.
                        if (inventory.hasSkuDetail(purchaseInfo.getProductId())) {
                            GooglePlayBilling skuDetail = inventory.getSkuDetail(purchaseInfo.getProductId());
                            int i = 0;
                            if (!Objects.equals(skuDetail.getCurrencyCode(), "USD")) {
                                // Approximate units of each currency per US dollar
                                HashMap<String, Float> hashMap = new HashMap<>();
                                hashMap.put("USD", 1.0f);
                                hashMap.put("EUR", 0.85f);
                                hashMap.put("GBP", 0.75f);
                                hashMap.put("JPY", 110.0f);
                                hashMap.put("RUB", 60.0f);
                                hashMap.put("CNY", 6.5f);
                                hashMap.put("INR", 65.0f);
                                hashMap.put("BRL", 3.2f);
                                hashMap.put("KRW", 1100.0f);
                                hashMap.put("TRY", 3.5f);
                                hashMap.put("IDR", 13000.0f);
                                hashMap.put("AUD", 1.3f);
                                hashMap.put("CAD", 1.3f);
                                hashMap.put("MXN", 20.0f);
                                hashMap.put("SGD", 1.4f);
                                hashMap.put("MYR", 4.5f);
                                hashMap.put("NZD", 1.4f);
                                hashMap.put("ZAR", 13.0f);
                                hashMap.put("CHF", 1.0f);
                                hashMap.put("SEK", 8.5f);
                                hashMap.put("NOK", 8.5f);
                                hashMap.put("DKK", 7.5f);
                                hashMap.put("HKD", 7.8f);
                                hashMap.put("TWD", 30.0f);
                                hashMap.put("THB", 35.0f);
                                hashMap.put("PHP", 50.0f);
                                hashMap.put("CZK", 25.0f);
                                hashMap.put("PLN", 3.5f);
                                hashMap.put("HUF", 270.0f);
                                hashMap.put("ILS", 3.5f);
                                hashMap.put("AED", 3.5f);
                                hashMap.put("SAR", 3.5f);
                                hashMap.put("QAR", 3.5f);
                                hashMap.put("KWD", 3.5f);
                                hashMap.put("BHD", 3.5f);
                                hashMap.put("OMR", 3.5f);
                                // Currencies missing from the table leave i at 0, so the counter
                                // is unchanged and the event is logged with 0.
                                if (hashMap.containsKey(skuDetail.getCurrencyCode())) {
                                    // Integer-divides micros by 100000 first, then divides by the
                                    // rate and truncates: 4,990,000 EUR micros gives 49, and 49 /
                                    // 0.85 ≈ 57.6 becomes 57.
                                    i = (int) ((skuDetail.getPriceMicros() / 100000L) / ((Float) hashMap.get(skuDetail.getCurrencyCode())).floatValue());
                                }
                            } else {
                                // For USD, 990,000 micros gives 9.
                                i = (int) (skuDetail.getPriceMicros() / 100000L);
                            }
                            final String money_cents_spent = "money_cents_spent";
                            // A missing stored value starts at "0"; the amount is added for every
                            // purchase reaching this point, from queries as well as new purchases.
                            final int money = Integer.parseInt(GameApplication.getPersistentVariableValue(money_cents_spent, "0"));
                            GameApplication.setPersistentVariableValue(money_cents_spent, String.valueOf(money + i));

                            AppInstance.getInstance().getPlatform().logEvent("IAP", "purchase", skuDetail.getProductId(), i);
                        }
                        inventory.addPurchase(purchaseInfo);
                        if (onPurchaseFinishedListener != null) {
                            onPurchaseFinishedListener.onPurchaseFinished(iabResult, purchaseInfo);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException while building one purchase skips only that purchase; the
                    // loop continues with the rest.
                    e.printStackTrace();
                }
            }
        }
        if (onQueryFinishedListener != null) {
            onQueryFinishedListener.onQueryFinished(iabResult, inventory);
        }
    }

    /**
     * Translates helper codes: -1010 and -1003 stay as they are, -1008 and -1006 become 2, -1005
     * becomes 1, and any other code is returned unchanged, e.g. 7 stays 7.
     */
    public static int mapResponseCode(int i) {
        if (i == -1010) {
            return -1010;
        }
        if (i == -1008) {
            return 2;
        }
        if (i == -1006) {
            return 2;
        }
        if (i != -1005) {
            return i != -1003 ? i : -1003;
        }
        return 1;
    }

    /**
     * Hands the purchase token to the billing client through its b call and returns at once
     * without waiting for the outcome.
     */
    public void consume(PurchaseInfo purchaseInfo) {
        this.billingClient.b(y1.d_2.b().b(purchaseInfo.getPurchaseToken()).a(), new y1.e_2() {
            @Override
            public void a(BillingResult responseCode, @NotNull String str) {
                responseCode.b();
            }
        });
    }

    /**
     * Afterwards enableDebugLogging and startSetup throw IllegalStateException and isReady returns
     * false; the static skuDetailsCache is not cleared.
     */
    public void dispose() {
        logDebug("Disposing.");
        this.setupDone = false;
        BillingClient client = this.billingClient;
        if (client != null) {
            logDebug("Unbinding from service.");
            client.c();
            this.billingClient = null;
        }
        this.disposed = true;
        this.context = null;
    }

    public void enableDebugLogging(boolean isDebug) {
        checkNotDisposed();
        this.debug = isDebug;
    }

    public boolean isReady() {
        BillingClient client;
        if (!this.disposed && this.setupDone && (client = this.billingClient) != null && client.e()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when pid has no cached details, so queryInventoryAsync must have loaded them,
     * or when their d() is neither "inapp" nor "subs".
     */
    public void launchPurchaseFlow(Activity activity, String pid) {
        ProductDetails productDetails = skuDetailsCache.get(pid);
        if (productDetails != null) {
            com.google.common.collect.ImmutableList<BillingFlowParams.ProductDetailsParams> productParamsList = null;
            if (productDetails.d().equals("inapp")) {
                productParamsList = com.google.common.collect.ImmutableList.of(BillingFlowParams.ProductDetailsParams.a().c(productDetails).a());
            } else if (productDetails.d().equals("subs")) {
                // Subscriptions also pass the a() value of the first entry in e(), so e() must
                // hold at least one entry.
                productParamsList = com.google.common.collect.ImmutableList.of(BillingFlowParams.ProductDetailsParams.a().c(productDetails).b(productDetails.e().get(0).a()).a());
            } else {
                return;
            }
            this.billingClient.f(activity, BillingFlowParams.a().b(productParamsList).a());
            this.purchaseFlowActive = true;
        }
    }

    void logDebug(String str) {
        // Debug messages are dropped unless enableDebugLogging(true) was called; logError always
        // writes.
        if (this.debug) {
            Log.d(this.tag, str);
        }
    }

    void logError(String str) {
        Log.e(this.tag, "In-app billing error: " + str);
    }

    /**
     * Chains the queries so each starts from the previous one's callback: no cached "inapp"
     * details means inapp details, then subs details, then purchases; cached inapp but no subs
     * means subs details then purchases; both cached means purchases at once.
     */
    public void queryInventoryAsync(final OnQueryFinishedListener onQueryFinishedListener) {
        if (this.billingClient != null) {
            ArrayList arrayList = new ArrayList(GooglePlayBilling.getProductIds(ProductInfo.ProductType.IAP_SKU));
            final ArrayList arrayList2 = new ArrayList(GooglePlayBilling.getProductIds(ProductInfo.ProductType.SUBS_SKU));
            final String str = "subs";
            final Runnable runnable = () -> queryPurchases(onQueryFinishedListener);
            if (countSkuDetails("inapp") == 0) {
                querySkuDetailsAsync(arrayList, "inapp", new Runnable() {
                    @Override
                    public void run() {
                        querySkuDetailsAsync(arrayList2, "subs", runnable);
                    }
                });
            } else if (countSkuDetails("subs") == 0) {
                querySkuDetailsAsync(arrayList2, str, runnable);
            } else {
                runnable.run();
            }
        } else {
            logDebug("billingClient not initialized");
        }
    }

    /**
     * Builds one product entry per id, all with the same type string; results are stored through
     * onSkuDetailsResponse, which runs the runnable only on success.
     */
    public void querySkuDetailsAsync(List<String> skuList, String type, Runnable onSkuDetailsResponseRunnable) {
        ArrayList<QueryProductDetailsParams.Product> arrayList = new ArrayList<>();
        for (String str : skuList) {
            arrayList.add(QueryProductDetailsParams.Product.a().b(str).c(type).a());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.a().b(arrayList).a();
        this.billingClient.h(params, (billingResult, list) -> onSkuDetailsResponse(onSkuDetailsResponseRunnable, billingResult, list));
    }

    public void queryPurchasesAsync(String str, Inventory inventory, OnQueryFinishedListener onQueryFinishedListener) {
        j_2 params = j_2.a().b(str).a();
        BillingClient client = this.billingClient;
        // Results go to processPurchases with no purchase listener, so only the query listener
        // hears about them.
        client.i(params, (billingResult, list) -> onQueryPurchases(inventory, onQueryFinishedListener, billingResult, list));
    }

    public void startSetup(final OnQueryFinishedListener onQueryFinishedListener, final OnPurchaseFinishedListener onPurchaseFinishedListener) {
        checkNotDisposed();
        if (!this.setupDone) {
            logDebug("Starting in-app billing setup.");
            this.listener = new y1.i_2() {
                @Override
                public void a(@NotNull BillingResult billingResult, List<Purchase> list) {
                    // Each update builds a fresh Inventory from the cache and reports each handled
                    // purchase to the purchase listener only.
                    Inventory inventory = new Inventory(skuDetailsCache);
                    processPurchases(billingResult, list, inventory, onPurchaseFinishedListener, null);
                }
            };
            BillingClient client = BillingClient.g(this.context).d(this.listener).b().a();
            this.billingClient = client;
            // Connection is asynchronous: setupDone becomes true only in this callback and only on
            // code 0, so isReady stays false until then and after a failure.
            this.billingClient.j(new y1.c_2() {
                @Override
                public void a(BillingResult billingResult) {
                    if (billingResult.b() == 0) {
                        logDebug("IabHelper Setup finished.");
                        int subscriptionsUpdate = billingClient.d("subscriptionsUpdate").b();
                        if (subscriptionsUpdate == 0) {
                            InAppBillingHelper.this.subscriptionsUpdateSupported = true;
                        }
                        setupDone = true;
                    }
                }

                @Override
                public void b() {
                }
            });
            return;
        }
        throw new IllegalStateException("IAB helper is already set up.");
    }
}
