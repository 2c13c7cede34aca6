/*
 * Builds an ARS_VALIDATE purchase-validation task on top of AFf1uSDK, handing the payload,
 * callback and SDK handle to the base class with RC_CDN and FETCH_ADVERTISING_ID as the other task
 * types it lists.
 */
package com.appsflyer.internal;

import androidx.annotation.NonNull;

import com.appsflyer.PurchaseHandler;

import java.util.Map;

/**
 * Task ({@link AFf1uSDK}) that performs the ARS validation request.
 */
public final class AFf1rSDK extends AFf1uSDK {
    public AFf1rSDK(@NonNull Map<String, Object> purchaseValidationPayload,
                              final PurchaseHandler.PurchaseValidationCallback callback, @NonNull AFd1kSDK sdk) {
        super(AFf1wSDK.ARS_VALIDATE, new AFf1wSDK[]{AFf1wSDK.RC_CDN, AFf1wSDK.FETCH_ADVERTISING_ID}, sdk, purchaseValidationPayload, callback);
        // Runs after super because Java requires the base constructor first, so the inherited
        // AFAdRevenueData collection already exists when CONVERSION is added.
        AFAdRevenueData.add(AFf1wSDK.CONVERSION);
    }

    @Override
    public final AFe1rSDK<String> getCurrencyIso4217Code(@NonNull Map<String, Object> map, @NonNull String fieldName, String currencyIso4217Code) {
        return component2.getMonetizationNetwork(map, fieldName, currencyIso4217Code);
    }

    @Override
    public final boolean getMonetizationNetwork() {
        // The null check keeps an absent response from throwing; only status 424 returns true
        // directly, and any other code or a null response falls through to the base result.
        if (areAllFieldsValid != null && areAllFieldsValid.getStatusCode() == 424) {
            return true;
        }
        return super.getMonetizationNetwork();
    }
}
