package com.ironsource.sdk.data;

/**
 * Stand-in for the ad SDK's types.
 */
public final class SdkTypes {

    private SdkTypes() {
    }

    /** The kinds of ad unit an event is for. */
    public enum EventType {
        Interstitial,
        RewardedVideo,
        Banner,
        NativeAd
    }
}
