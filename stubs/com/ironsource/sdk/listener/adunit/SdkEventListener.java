/*
 * Callbacks for ad unit events, each naming the unit kind and the demand source.
 */
package com.ironsource.sdk.listener.adunit;

import org.json.JSONObject;

import com.ironsource.sdk.data.SdkError;
import com.ironsource.sdk.data.SdkTypes;

/**
 * Stand-in for the ad SDK's ad unit events.
 */
public interface SdkEventListener {
    void onAdOpen(SdkTypes.EventType event, String demandSourceId);

    void onReceivedMessage(SdkTypes.EventType event, String demandSourceId, String message, JSONObject params);

    void onAdError(SdkTypes.EventType event, String demandSourceId, SdkError error);

    void onAdFailed(SdkTypes.EventType event, String demandSourceId, String message);

    void onAdClose(SdkTypes.EventType event, String demandSourceId);

    void onAdClick(SdkTypes.EventType event, String demandSourceId);
}
