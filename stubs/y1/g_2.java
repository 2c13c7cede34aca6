package y1;

import java.util.List;

import app.billing.BillingResult;

import com.android.billingclient.api.ProductDetails;

/**
 * Stand-in for Play Billing's product details listener (as the code names it).
 */
public interface g_2 {
    void a(BillingResult result, List<ProductDetails> products);
}
