/*
 * Mutable holder for one advertising ID lookup; every field starts null and metadata starts empty,
 * so a collector fills only what it learns.
 */
package com.appsflyer.internal

internal data class AdvertisingIdData(
    var advertisingId: String? = null,
    var isLimited: Boolean? = null,
    var isEnabled: Boolean? = null,
    var isGaidWithGps: Boolean? = null,
    var isGaidWithSamsungCloudDev: Boolean? = null,
    var gaidError: String? = null,
    var retry: Boolean? = null,
    var metadata: Map<String, Any> = hashMapOf()
)
