package app.billing;

/**
 * Stand-in for Play Billing's result (as the code imports it): a response code and a message.
 */
public class BillingResult {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** The message. */
    public String a() {
        return debugMessage;
    }

    /** The response code, 0 for success. */
    public int b() {
        return responseCode;
    }
}
