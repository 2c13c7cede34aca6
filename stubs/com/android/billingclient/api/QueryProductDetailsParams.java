/*
 * Play Billing refuses a product without an id or a type, and an empty product list. These
 * builders keep whatever they are given, null included.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's product query (names as the code calls them).
 */
public final class QueryProductDetailsParams {

    /** A product to ask for. */
    public static final class Product {
        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductType() {
            return productType;
        }

        public static Builder a() {
            return new Builder();
        }

        /** Builds a product. */
        public static final class Builder {
            private String productId;
            private String productType;

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            public Product a() {
                return new Product(productId, productType);
            }
        }
    }

    private final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public List<Product> getProducts() {
        return products;
    }

    public static Builder a() {
        return new Builder();
    }

    /** Builds the query. */
    public static final class Builder {
        private List<Product> products;

        public Builder b(List<Product> products) {
            this.products = products;
            return this;
        }

        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(products);
        }
    }
}
