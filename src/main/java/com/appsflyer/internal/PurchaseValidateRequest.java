/*
 * Purchase-validation request that builds its parent with the "af_purchase" name and Boolean.TRUE,
 * and reports the PURCHASE_VALIDATE kind.
 */
package com.appsflyer.internal;

public final class PurchaseValidateRequest extends AFh1hSDK {
    public PurchaseValidateRequest() {
        super("af_purchase", Boolean.TRUE);
    }

    @Override
    public final AFf1wSDK AFAdRevenueData() {
        return AFf1wSDK.PURCHASE_VALIDATE;
    }

    @Override
    public final AFa1mSDK getMonetizationNetwork(String eventName) {
        // The event name is first passed through AFa1mSDK.getRevenue, and the parent lookup
        // receives that result.
        return super.getMonetizationNetwork(AFa1mSDK.getRevenue(eventName));
    }
}
