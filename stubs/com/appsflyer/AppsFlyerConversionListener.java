/*
 * Receives attribution results: conversion data, app-open attribution, or failures.
 */
package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's conversion listener.
 */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
