/*
 * Immutable host description made of a name, an optional prefix and an AFe1cSDK method. Equality
 * and hashing cover all three fields, so instances work as map or set keys.
 */
package com.appsflyer.internal

internal class AFe1eSDK(
    @JvmField val getRevenue: String,
    @JvmField val getMonetizationNetwork: String?,
    @JvmField val getCurrencyIso4217Code: AFe1cSDK
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AFe1eSDK) return false

        if (getRevenue != other.getRevenue) return false
        // Two null prefixes count as equal.
        if (getMonetizationNetwork != other.getMonetizationNetwork) return false
        if (getCurrencyIso4217Code != other.getCurrencyIso4217Code) return false

        return true
    }

    override fun hashCode(): Int {
        var result = getRevenue.hashCode()
        // A null prefix hashes as 0, which keeps the hash consistent with equals.
        result = 31 * result + (getMonetizationNetwork?.hashCode() ?: 0)
        result = 31 * result + getCurrencyIso4217Code.hashCode()
        return result
    }

    override fun toString(): String {
        return "HostMeta(name=$getRevenue, prefix=$getMonetizationNetwork, method=$getCurrencyIso4217Code)"
    }
}
