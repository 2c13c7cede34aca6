/*
 * Holds a native ad's text fields and icon, and builds one from a JSON payload through a loader
 * that reports a Result. The loader reads the required keys first, then stages the text in a
 * private builder that waits for an icon Drawable before it emits the finished data.
 */
package com.ironsource.sdk.controller

import android.graphics.drawable.Drawable
import com.ironsource.sdk.listener.adunit.SdkListener
import org.json.JSONObject

data class NativeAdData(
    val title: String,
    val advertiser: String,
    val body: String,
    val cta: String,
    val icon: Drawable
) {
    class NativeAdLoader(private val json: JSONObject, private val imageLoader: SdkListener) {
        fun loadAd(callback: (Result<NativeAdData>) -> Unit) {
            val title: String
            val advertiser: String
            val body: String
            val cta: String
            // getString throws if a key is missing or null, so any absent field, including icon,
            // fails the whole load. The icon value itself is not kept.
            try {
                title = json.getString("title")
                advertiser = json.getString("advertiser")
                body = json.getString("body")
                cta = json.getString("cta")
                json.getString("icon")
            } catch (e: Exception) {
                // Returns right after reporting the failure, so no builder is created for an
                // incomplete payload.
                return callback(Result.failure(e))
            }

            val builder = NativeAdBuilder(title, advertiser, body, cta)
            // Emits success only if an icon is present; while icon is null, nothing is reported.
            builder.onIconLoaded = {
                builder.icon?.let { nonNullDrawable ->
                    callback(Result.success(NativeAdData(builder.title, builder.advertiser, builder.body, builder.cta, nonNullDrawable)))
                }
            }
            // Stores a fetched icon and completes the ad, or reports the failure
            val imageCallback: (Result<Drawable>) -> Unit = { result ->
                result.onSuccess {
                    // The icon must be stored before the hook runs, because the hook reads
                    // builder.icon.
                    builder.icon = it
                    builder.onIconLoaded?.invoke()
                }
                result.exceptionOrNull()?.let { error ->
                    callback(Result.failure(error))
                }
            }
        }
    }

    override fun toString(): String {
        return "ISNNativeAdData(title=$title, advertiser=$advertiser, body=$body, cta=$cta, icon=$icon)"
    }

    /**
     * Keeps the four text fields while the icon is pending; icon starts as null.
     */
    private class NativeAdBuilder(
        val title: String,
        val advertiser: String,
        val body: String,
        val cta: String
    ) {
        var icon: Drawable? = null
        var onIconLoaded: (() -> Unit)? = null
    }
}
