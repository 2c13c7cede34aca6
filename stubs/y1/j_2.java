package y1;

/**
 * Stand-in for Play Billing's purchase query parameters (as the code names them).
 */
public final class j_2 {
    private final String productType;

    private j_2(String productType) {
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }

    public static Builder a() {
        return new Builder();
    }

    /** Builds the parameters. */
    public static final class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public j_2 a() {
            return new j_2(productType);
        }
    }
}
