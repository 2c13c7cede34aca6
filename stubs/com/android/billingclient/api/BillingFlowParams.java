/*
 * Unlike Play Billing, where building these parameters without product details fails, both
 * builders here check nothing and keep whatever was set, null included.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's purchase flow parameters (names as the code calls them).
 */
public final class BillingFlowParams {

    /** One product to buy, with a subscription's offer. */
    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public static Builder a() {
            return new Builder();
        }

        /** Builds the product parameters. */
        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder c(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    private final List<ProductDetailsParams> products;

    private BillingFlowParams(List<ProductDetailsParams> products) {
        this.products = products;
    }

    public List<ProductDetailsParams> getProducts() {
        return products;
    }

    public static Builder a() {
        return new Builder();
    }

    /** Builds the parameters. */
    public static final class Builder {
        private List<ProductDetailsParams> products;

        public Builder b(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(products);
        }
    }
}
