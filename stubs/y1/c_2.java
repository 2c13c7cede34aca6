package y1;

import app.billing.BillingResult;

/**
 * Stand-in for Play Billing's connection listener (as the code names it).
 */
public interface c_2 {
    /** The setup finished with this result. */
    void a(BillingResult result);

    /** The connection was lost. */
    void b();
}
