package y1;

/**
 * Stand-in for Play Billing's consume parameters (as the code names them).
 */
public final class d_2 {
    private final String purchaseToken;

    private d_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    /** Builds the parameters. */
    public static final class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public d_2 a() {
            return new d_2(purchaseToken);
        }
    }
}
