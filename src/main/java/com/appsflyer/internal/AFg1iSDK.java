/*
 * Declares overloaded operations that take an AFa1mSDK or a String-keyed map, plus two getters
 * returning a boxed Long and a primitive long.
 */
package com.appsflyer.internal;

import java.util.Map;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface AFg1iSDK {
    /**
     * Returns a boxed Long, so an implementation may return null, unlike the primitive-returning
     * getRevenue.
     */
    Long getCurrencyIso4217Code();

    void AFAdRevenueData(@NotNull Map<String, Object> eventData);

    long getRevenue();

    void getRevenue(@NotNull AFa1mSDK mediation);

    void getRevenue(@NotNull Map<String, Object> sourceMediaAttributes, int providerNumberOfAdsShown,
                           int sdkTechnologicalVersionInt);

    void getCurrencyIso4217Code(@NotNull AFa1mSDK legacyFetch);

    void getMediationNetwork(@NotNull AFa1mSDK flags);

    void getMediationNetwork(@NotNull Map<String, Object> baseObject);

    void getMonetizationNetwork(@NotNull AFa1mSDK callback);

    /**
     * The Function0 supplies its String only when invoked, so the implementation decides whether
     * it is ever computed.
     */
    void getMonetizationNetwork(@NotNull Map<String, Object> payloadMap, boolean getAttributes, @NotNull Function0<String> getInfo);

    void getMonetizationNetwork(@NotNull Map<String, Object> payloadMap);
}
