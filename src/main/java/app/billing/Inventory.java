/*
 * Holds one snapshot of product details and purchases, each keyed by product id, for a billing
 * query. Details are wrapped from the ProductDetails map given at construction; purchases are
 * added as results arrive, and the list getters return new lists.
 */
package app.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.billing.ProductInfo;
import app.billing.PurchaseInfo;

public class Inventory {
    private Map<String, SkuDetails> skuDetailsMap;
    private Map<String, IabPurchase> purchaseMap;

    Inventory(HashMap<String, ProductDetails> productDetailsMap) {
        skuDetailsMap = new HashMap<>();
        purchaseMap = new HashMap<>();
        for (ProductDetails productDetails : productDetailsMap.values()) {
            addSkuDetail(new SkuDetails(productDetails));
        }
    }

    /**
     * A second purchase with the same product id replaces the first.
     */
    void addPurchase(IabPurchase purchaseInfo) {
        purchaseMap.put(purchaseInfo.getProductId(), purchaseInfo);
    }

    void addSkuDetail(SkuDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
    }

    public List<PurchaseInfo> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    public List<ProductInfo> getAllSkuDetails() {
        return new ArrayList<>(skuDetailsMap.values());
    }

    /**
     * Returns null for an id with no details; check hasSkuDetail first.
     */
    public SkuDetails getSkuDetail(String str) {
        return skuDetailsMap.get(str);
    }

    public boolean hasSkuDetail(String str) {
        return skuDetailsMap.containsKey(str);
    }
}
