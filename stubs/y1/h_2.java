package y1;

import java.util.List;

import app.billing.BillingResult;

import com.android.billingclient.api.Purchase;

/**
 * Stand-in for Play Billing's purchases listener (as the code names it).
 */
public interface h_2 {
    void a(BillingResult result, List<Purchase> purchases);
}
