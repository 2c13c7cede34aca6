/*
 * Reads the battery state from a Context and returns it as an immutable value pairing a float
 * level with a nullable charging string. Equality, hashing and toString cover both fields, so
 * equal readings can be compared or deduplicated.
 */
package com.appsflyer.internal

import android.content.Context

/**
 * Interface for obtaining battery information.
 */
interface AFd1ySDK {
    /**
     * Retrieves the current battery state.
     */
    fun getRevenue(context: Context): AFa1uSDK

    /**
     * Holds the battery level and the charging state.
     */
    class AFa1uSDK(
        @JvmField val getMediationNetwork: Float,
        @JvmField val getCurrencyIso4217Code: String?,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AFa1uSDK) return false

            // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which matches
            // the float hash below.
            if (java.lang.Float.compare(getMediationNetwork, other.getMediationNetwork) != 0) return false
            if (getCurrencyIso4217Code != other.getCurrencyIso4217Code) return false

            return true
        }

        override fun hashCode(): Int {
            var result = getMediationNetwork.hashCode()
            // A null charging value adds 0 to the hash.
            result = 31 * result + (getCurrencyIso4217Code?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "BatteryData(level=$getMediationNetwork, charging=$getCurrencyIso4217Code)"
        }
    }
}
