package jg.platform.iap.impl;

import java.util.ArrayList;
import java.util.List;

import app.billing.PremiumOffer;
import app.billing.ProductInfo;
import app.shop2.ItemType;
import app.shop2.ProductWrapper;

/**
 * A product of the Android store. Its one instance without details stands for the subscription
 * offer before the store has listed it.
 */
public class GooglePlayBilling extends ProductInfo {

    private static GooglePlayBilling instance;

    public GooglePlayBilling() {
    }

    /** The subscription offer. */
    public static synchronized GooglePlayBilling getInstance() {
        if (instance == null) {
            instance = new GooglePlayBilling();
            instance.productId = SkuCode.PRO_SUBSCRIPTION_MONTHLY.productId;
            instance.skuCode = SkuCode.PRO_SUBSCRIPTION_MONTHLY;
            instance.title = "";
            instance.description = "";
        }
        return instance;
    }

    /** The product ids of a type that the store is asked for. */
    public static List<String> getProductIds(ProductType type) {
        List<String> ids = new ArrayList<>();
        for (SkuCode code : SkuCode.values()) {
            if (code != SkuCode.UNKNOWN && code.type == type) {
                ids.add(code.productId);
            }
        }
        return ids;
    }

    /** True for an offer the shop sells: a store product or a priced local item. */
    public static boolean isShopOffer(PremiumOffer offer) {
        ItemType item = offer.getItemType();
        return offer instanceof ProductInfo || (item != null && !item.isRewardedVideo());
    }

    /** True for an offer that a rewarded video pays. */
    public static boolean isRewardedAd(ProductWrapper offer) {
        return offer.isLocalItem() && offer.getLocalItem().isRewardedVideo();
    }
}
