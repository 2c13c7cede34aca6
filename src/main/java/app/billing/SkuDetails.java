/*
 * Adapts one ProductDetails into the GooglePlayBilling fields the app reads: id, price, currency,
 * title, description, subscription period and trial. Price comes from details.b() when present,
 * otherwise from the first entry of details.e() and its list of pricing phases.
 */
package app.billing;

import com.android.billingclient.api.ProductDetails;

import jg.platform.iap.impl.GooglePlayBilling;
import app.billing.ProductInfo;

import java.util.List;

public class SkuDetails extends GooglePlayBilling {
    private final ProductDetails details;

    public SkuDetails(ProductDetails details) {
        super();
        this.details = details;
        productId = details.c();
        subscriptionPeriod = "";
        freeTrialPeriod = "";
        if (details.b() != null) {
            formattedPrice = details.b().a();
            // Divided by one million, so 1,990,000 becomes 1.99.
            priceAmount = details.b().b() / 1000000.0f;
            currencyCode = details.b().c();
        } else if (details.e() != null) {
            List<ProductDetails.PricingPhase> pricingPhases = details.e().get(0).b().a();
            // An empty phase list leaves the price fields unassigned and both periods empty.
            if (!pricingPhases.isEmpty()) {
                ProductDetails.PricingPhase pPricingPhase = pricingPhases.get(0);
                // A free first phase is the trial; the paid phase follows it
                if (pPricingPhase.c() == 0) {
                    freeTrialPeriod = pPricingPhase.a().toUpperCase();
                    // With a single free phase only the trial period is set; price and
                    // subscription period are not assigned.
                    if (pricingPhases.size() > 1) {
                        ProductDetails.PricingPhase pPricingPhase2 = pricingPhases.get(1);
                        formattedPrice = pPricingPhase2.b();
                        priceAmount = pPricingPhase2.c() / 1000000.0f;
                        subscriptionPeriod = pPricingPhase2.a().toUpperCase();
                    }
                } else {
                    formattedPrice = pPricingPhase.b();
                    priceAmount = pPricingPhase.c() / 1000000.0f;
                    subscriptionPeriod = pPricingPhase.a().toUpperCase();
                    freeTrialPeriod = "";
                }
            }
        }
        subscriptionMonths = 0;
        // Strips a fixed marker string from the title returned by details.f().
        title = details.f().replace("(CalneNix)","");
        description = details.a();
        skuCode = ProductInfo.SkuCode.fromProductId(productId);
        // Maps period codes to months: P1M gives 1, P3M 3, P6M 6, P1Y 12; P1W or any other value
        // gives 0. maxSubscriptionMonths is raised to this product's months if larger, e.g. from 1
        // to 12 for a P1Y product.
        if (getProductType() == ProductInfo.ProductType.SUBS_SKU) {
            if (subscriptionPeriod.equals("P1M")) {
                subscriptionMonths = 1;
            } else if (subscriptionPeriod.equals("P1W")) {
                subscriptionMonths = 0;
            } else if (subscriptionPeriod.equals("P3M")) {
                subscriptionMonths = 3;
            } else if (subscriptionPeriod.equals("P6M")) {
                subscriptionMonths = 6;
            } else if (subscriptionPeriod.equals("P1Y")) {
                subscriptionMonths = 12;
            }
            maxSubscriptionMonths = Math.max(getSubscriptionMonths(), maxSubscriptionMonths);
        }
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.details.toString();
    }
}
