/*
 * Lists the ad-unit callbacks inherited from SdkEventListener; each receives the event type and
 * the demand source id of the instance it concerns.
 */
package com.ironsource.sdk.listener.adunit

import org.json.JSONObject

interface SdkListener : SdkEventListener {
    override fun onAdOpen(event: com.ironsource.sdk.data.SdkTypes.EventType, demandSourceId: String)
    override fun onReceivedMessage(event: com.ironsource.sdk.data.SdkTypes.EventType, demandSourceId: String, message: String, params: JSONObject)
    override fun onAdError(event: com.ironsource.sdk.data.SdkTypes.EventType, demandSourceId: String, error: com.ironsource.sdk.data.SdkError)
    /**
     * Takes a plain message string, unlike onAdError, which takes an SdkError; the native-ad
     * handler reports its load failures through this call.
     */
    override fun onAdFailed(event: com.ironsource.sdk.data.SdkTypes.EventType, demandSourceId: String, message: String)
    override fun onAdClose(event: com.ironsource.sdk.data.SdkTypes.EventType, demandSourceId: String)
    override fun onAdClick(event: com.ironsource.sdk.data.SdkTypes.EventType, demandSourceId: String)
}
