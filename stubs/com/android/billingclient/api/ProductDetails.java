/*
 * These values are passed straight to the constructors, whereas Play Billing parses its product
 * details from the store's JSON reply.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's product details (names as the code calls them).
 */
public class ProductDetails {

    /** A one-time product's price. */
    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String currencyCode;

        public OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
        }

        public String a() {
            return formattedPrice;
        }

        public long b() {
            return priceAmountMicros;
        }

        public String c() {
            return currencyCode;
        }
    }

    /** One phase of a subscription's pricing. */
    public static class PricingPhase {
        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceAmountMicros;

        public PricingPhase(String billingPeriod, String formattedPrice, long priceAmountMicros) {
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
        }

        /** The period, ISO 8601. */
        public String a() {
            return billingPeriod;
        }

        public String b() {
            return formattedPrice;
        }

        public long c() {
            return priceAmountMicros;
        }
    }

    /** A subscription's phases. */
    public static class PricingPhases {
        private final List<PricingPhase> phases;

        public PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> a() {
            return phases;
        }
    }

    /** A subscription offer. */
    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String a() {
            return offerToken;
        }

        public PricingPhases b() {
            return pricingPhases;
        }
    }

    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    public ProductDetails(String productId, String productType, String title, String description,
            OneTimePurchaseOfferDetails oneTime, List<SubscriptionOfferDetails> subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTime = oneTime;
        this.subscriptionOffers = subscriptionOffers;
    }

    /** The description. */
    public String a() {
        return description;
    }

    /** A one-time product's price, null for a subscription. */
    public OneTimePurchaseOfferDetails b() {
        return oneTime;
    }

    /** The product id. */
    public String c() {
        return productId;
    }

    /** "inapp" or "subs". */
    public String d() {
        return productType;
    }

    /** A subscription's offers, null for a one-time product. */
    public List<SubscriptionOfferDetails> e() {
        return subscriptionOffers;
    }

    /** The title. */
    public String f() {
        return title;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + productId + ", " + productType + ", " + title + "}";
    }
}
