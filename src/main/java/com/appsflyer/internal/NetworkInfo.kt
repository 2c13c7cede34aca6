/*
 * Bundles network names, an optional extra, and an enabled flag read through isEnabled.
 */
package com.appsflyer.internal

internal class NetworkInfo(
    @JvmField val monetizationNetwork: String,
    @JvmField val mediationNetwork: String?,
    @JvmField val extra: String?,
    private val enabled: Boolean
) {

    fun isEnabled(): Boolean = enabled
}
