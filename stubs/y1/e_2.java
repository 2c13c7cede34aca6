package y1;

import app.billing.BillingResult;

/**
 * Stand-in for Play Billing's consume listener (as the code names it).
 */
public interface e_2 {
    void a(BillingResult result, String purchaseToken);
}
