/*
 * Carries a boolean flag, true by default and printed as secondPing, plus an optional DeepLink
 * that is null by default.
 */
package com.appsflyer.internal

import com.appsflyer.deeplink.DeepLink

internal data class AFc1oSDK(
    @get:JvmName("getMediationNetwork")
    val getMonetizationNetwork: Boolean = true,
    @JvmField
    val getMediationNetwork: DeepLink? = null
) {
    override fun toString(): String =
        "DdlResponse(secondPing=$getMonetizationNetwork, deepLink=$getMediationNetwork)"
}
