package app.billing;

import java.util.Locale;

/**
 * A product the store sells, with its price as the store formats it. Each store's billing fills
 * the fields from its own product details.
 */
public abstract class ProductInfo implements PremiumOffer {

    /** In-app product or subscription. */
    public enum ProductType {
        IAP_SKU,
        SUBS_SKU
    }

    /**
     * The products the game knows, by product id. The coin packs are declared in price order;
     * their tier picks the coin rain.
     */
    public enum SkuCode {
        UNKNOWN("", ProductType.IAP_SKU, 0),
        UNICOINS_X2("unicoins_x2", ProductType.IAP_SKU, 200),
        UNICOINS_X5("unicoins_x5", ProductType.IAP_SKU, 550),
        UNICOINS_X10("unicoins_x10", ProductType.IAP_SKU, 1200),
        UNICOINS_X20("unicoins_x20", ProductType.IAP_SKU, 2500),
        UNICOINS_X50("unicoins_x50", ProductType.IAP_SKU, 6500),
        UNICOINS_X100("unicoins_x100", ProductType.IAP_SKU, 14000),
        PRO_SUBSCRIPTION_MONTHLY("pro_subscription_monthly", ProductType.SUBS_SKU, 0),
        PRO_SUBSCRIPTION_YEARLY("pro_subscription_yearly", ProductType.SUBS_SKU, 0),
        PRO_SUBSCRIPTION_SPECIAL_OFFER("pro_subscription_special_offer", ProductType.SUBS_SKU, 0);

        public final String productId;
        public final ProductType type;
        /** Coins a pack gives. */
        public final int coins;

        SkuCode(String productId, ProductType type, int coins) {
            this.productId = productId;
            this.type = type;
            this.coins = coins;
        }

        public static SkuCode fromProductId(String productId) {
            for (SkuCode code : values()) {
                if (code != UNKNOWN && code.productId.equals(productId)) {
                    return code;
                }
            }
            return UNKNOWN;
        }

        /**
         * The code whose product id the sku holds; a purchase sku may carry a prefix and a
         * suffix ("42-unicoins_x10::sio7"). The longest match wins.
         */
        public static SkuCode parse(String sku) {
            SkuCode found = UNKNOWN;
            for (SkuCode code : values()) {
                if (code != UNKNOWN && sku != null && sku.contains(code.productId)
                        && code.productId.length() > found.productId.length()) {
                    found = code;
                }
            }
            if (found == UNKNOWN && sku != null && sku.contains("subscription")) {
                return PRO_SUBSCRIPTION_MONTHLY;
            }
            return found;
        }

        /** Index of a coin pack, 0 for the cheapest; -1 for other products. */
        public int tier() {
            return type == ProductType.IAP_SKU && this != UNKNOWN ? ordinal() - UNICOINS_X2.ordinal() : -1;
        }
    }

    /** The longest subscription any product offers, in months. */
    public static int maxSubscriptionMonths;

    protected String productId;
    protected String title;
    protected String description;
    protected String formattedPrice;
    protected float priceAmount;
    protected String currencyCode;
    protected String subscriptionPeriod = "";
    protected String freeTrialPeriod = "";
    protected int subscriptionMonths;
    protected SkuCode skuCode = SkuCode.UNKNOWN;

    @Override
    public String getProductId() {
        return productId;
    }

    public String getSku() {
        return productId;
    }

    public SkuCode getSkuCode() {
        return skuCode;
    }

    public ProductType getProductType() {
        return skuCode.type;
    }

    public boolean isSubscription() {
        return getProductType() == ProductType.SUBS_SKU;
    }

    /** A product the store has priced can be bought. */
    public boolean isAvailable() {
        return formattedPrice != null;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The price as the store formats it, with its currency. */
    public String getPrice() {
        return formattedPrice;
    }

    public float getPriceAmount() {
        return priceAmount;
    }

    public long getPriceMicros() {
        return (long) (priceAmount * 1000000L);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /** The subscription period as ISO 8601 ("P1M"). */
    public String getPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public int getSubscriptionMonths() {
        return subscriptionMonths;
    }

    /** Months a subscription runs, at least 1, to compare prices by. */
    public int getUnits() {
        return Math.max(1, subscriptionMonths);
    }

    public String getPriceText() {
        return subscriptionPeriod.isEmpty() ? formattedPrice : formattedPrice + " / " + subscriptionPeriod.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Title and, for a subscription with a free trial, its trial period. */
    public String getLabel() {
        return freeTrialPeriod.isEmpty() ? title : title + " (" + freeTrialPeriod.substring(1).toLowerCase(Locale.ROOT) + ")";
    }

    /** Coins a coin pack gives. */
    public int getAmount() {
        return skuCode.coins;
    }

    public int getTier() {
        return skuCode.tier();
    }

    public int getIconIndex() {
        return Math.max(0, getTier());
    }

    /** Sort code: store products after local items, by tier. */
    public int getCode() {
        return 4 << 16 | (skuCode.ordinal() & 0xffff);
    }
}
