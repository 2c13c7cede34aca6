/*
 * Wraps an offer that is either a platform ProductInfo or a local ItemType and sends each accessor
 * to whichever one it holds. The constructor stores the argument in the matching field by
 * instanceof. isPlatformItem is checked first everywhere, so an argument of both types acts as a
 * platform item. An argument of neither type leaves both fields null, and the delegating getters
 * then throw NullPointerException. getCode and getOfferType work out a display status for local
 * items from ownership, price and flags.
 */
package app.shop2;

import app.battle.CommandType;
import app.billing.PremiumOffer;
import app.billing.ProductInfo;
import app.shop.PurchaseManager;
import app.ui3.UiFactory;

/**
 * Helper class to mix local and platform purchase types.
 */
public class ProductWrapper implements PremiumOffer {

    private final ProductInfo platformItem;
    private final ItemType localItem;

    public ProductWrapper(PremiumOffer purchaseInfo) {
        this.platformItem = purchaseInfo instanceof ProductInfo ?(ProductInfo) purchaseInfo :null;
        this.localItem = purchaseInfo instanceof ItemType ? (ItemType) purchaseInfo : null;
    }

    @Override public String getProductId() {
        return isPlatformItem() ? platformItem.getProductId() : localItem.getProductId();
    }

    public String getTitle() {
        return isPlatformItem() ? platformItem.getTitle() : localItem.getTitle();
    }

    public boolean isEnabled() {
        return isPlatformItem() ? platformItem.isAvailable() : localItem.isEnabled();
    }

    /**
     * @return for local items the status in the upper 16 bits and the item's ordinal in the lower bits
     */
    public int getCode() {
        if(isPlatformItem()) {
            return platformItem.getCode();
        }
        else {
            // Ownership is checked against the player held by the UiFactory singleton, so this
            // reads global state at call time. The first check below that matches decides the
            // status.
            if(isAvailableFor(UiFactory.getInstance().canvas.loggedPlayer)){
                // The ordinal must stay below 65536 to keep out of the status bits. For example,
                // an owned item with ordinal 7 gives 3<<16|7 = 196615. Status -2 gives -131072|7 =
                // -131065, because the low 16 bits of a shifted negative are zero.
                return 3 << 16 | localItem.ordinal();
            }
            if(localItem==ItemType.UNDO_TURN_100_TOKENS || localItem == ItemType.UNDO_TURN_TOKEN){
                return -2 << 16 | localItem.ordinal();
            }
            if(!localItem.isEnabled())
                return 2 << 16 | localItem.ordinal();
            if(getOfferType()==OfferBadge.SALE){
                return 0 << 16 | localItem.ordinal();
            }
            if (localItem==ItemType.UNIGEMS_TO_100COINS_EXCHANGE){
                return -1 << 16 | localItem.ordinal();
            }
            if(getOfferType()==OfferBadge.NEW){
                return 0 << 16 | localItem.ordinal();
            }
            // Items in category 256 get -4 when free (price 0) and -3 otherwise; anything not
            // matched above falls through to status 1.
            if(localItem.category==256) {
                if(localItem.price==0) {
                    return -4 << 16 | localItem.ordinal();
                }
                return -3 << 16 | localItem.ordinal();
            }

        }

        return 1 << 16 | localItem.ordinal();
    }

    public ProductInfo getPlatformItem() {
        return platformItem;
    }

    /**
     *
     * @return offer badge of the platform product or of the local item
     */
    public OfferBadge getOfferType() {
        if(isPlatformItem())
            return PurchaseManager.offerTypeFor(getProductId());
        else {
            ItemType itemType = localItem;
            // A regular price above the current price marks a sale, which outranks the new flag. A
            // local item that is neither returns null, so callers must accept having no badge.
            if (itemType.regularPrice > itemType.price) {
                return OfferBadge.SALE;
            }
            return itemType.isNew ? OfferBadge.NEW : null;
        }
    }

    public ItemType getLocalItem() {
        return localItem;
    }

    @Override
    public ItemType getItemType() {
        return localItem;
    }

    /**
     *
     * @return true if the local item is already owned by the player, false for platform items
     */
    public boolean isAvailableFor(CommandType player) {
        return isPlatformItem() ? false :
                getLocalItem().isOwnedBy(player);
    }

    public boolean isPlatformItem() {
        return platformItem != null;
    }

    public boolean isLocalItem() {
        return localItem != null;
    }

}
