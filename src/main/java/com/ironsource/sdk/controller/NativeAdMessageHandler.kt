/*
 * Turns an incoming native-ad message into a NativeAdLoader, or into a failure, and reports any
 * error to the listener passed in. Each report uses the NativeAd event type and the demand source
 * id that SDKUtils fetches from params.
 */
package com.ironsource.sdk.controller

import com.ironsource.sdk.controller.NativeAdData.NativeAdLoader
import com.ironsource.sdk.data.SdkTypes
import com.ironsource.sdk.listener.adunit.SdkListener
import com.ironsource.sdk.utils.SDKUtils
import org.json.JSONObject

class NativeAdMessageHandler {
    private lateinit var listener: SdkListener

    fun handleMessage(params: JSONObject, listener: SdkListener) {
        val instanceName = SDKUtils.fetchDemandSourceId(params)
        val message = NativeAdMessage(params)
        // Only onLoadNativeAdSuccess produces a loader; a fail message or an unknown method
        // becomes a failure.
        val loaderResult: Result<NativeAdLoader> = when (message.method) {
            "onLoadNativeAdSuccess" -> Result.success(NativeAdLoader(message.params, listener))
            "onLoadNativeAdFail" -> {
                // Uses the payload's errMsg when present, otherwise a fixed default text.
                val errMsg = message.params.optString("errMsg", "failed to load native ad")
                Result.failure(RuntimeException(errMsg))
            }
            else -> {
                Result.failure(RuntimeException("invalid message method: ${message.method}"))
            }
        }
        if (loaderResult.isSuccess) {
            // Only a failed result from the loader is forwarded; a successful result is not
            // reported here.
            loaderResult.getOrThrow().loadAd {
                it.exceptionOrNull()?.message?.let { msg -> listener.onAdFailed(SdkTypes.EventType.NativeAd, instanceName, msg) }
            }
        } else {
            loaderResult.exceptionOrNull()?.message?.let { listener.onAdFailed(SdkTypes.EventType.NativeAd, instanceName, it) }
        }
    }
}
