package app.billing;

import app.shop2.ItemType;

/**
 * Something the shop offers: a store product or a local item.
 */
public interface PremiumOffer {

    /** The badge shown on an offer. */
    enum OfferBadge {
        SALE,
        NEW,
        FIRST_BUY,
        BEST_VALUE,
        MOST_POPULAR
    }

    String getProductId();

    /** The local item offered, null for a store product. */
    default ItemType getItemType() {
        return null;
    }
}
