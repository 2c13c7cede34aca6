/*
 * Immutable prefix and host pair with value equality over both non-null strings.
 */
package com.appsflyer.internal

internal class AFe1jSDK(
    @JvmField internal val getMonetizationNetwork: String,
    @JvmField internal val getCurrencyIso4217Code: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AFe1jSDK) return false

        if (getMonetizationNetwork != other.getMonetizationNetwork) return false
        if (getCurrencyIso4217Code != other.getCurrencyIso4217Code) return false

        return true
    }

    override fun hashCode(): Int {
        var result = getMonetizationNetwork.hashCode()
        // Field order matters: ("a","b") hashes to 31*97+98=3105, but ("b","a") hashes to 3135.
        result = 31 * result + getCurrencyIso4217Code.hashCode()
        return result
    }

    override fun toString(): String {
        return "HostConfig(prefix=$getMonetizationNetwork, host=$getCurrencyIso4217Code)"
    }
}
