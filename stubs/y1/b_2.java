package y1;

import app.billing.BillingResult;

/**
 * Stand-in for Play Billing's acknowledge listener (as the code names it).
 */
public interface b_2 {
    void a(BillingResult result);
}
