/*
 * Provides a version-string-to-integer encoder and a lowercase hex SHA-256 digest of a string.
 */
package com.appsflyer.internal

import java.security.MessageDigest

/**
 * Version example: "6.12.3-beta" gives 6*1000000 + 12*1000 + 3 = 6012003.
 */
internal object AFc1tSDK {

    // Encodes "major.minor.patch" as major * 1000000 + minor * 1000 + patch; -1 if the input does not match
    @JvmStatic
    fun AFAdRevenueData(versionCodeName: String): Int = Regex("(\\d+)\\.(\\d+)\\.(\\d+).*")
        .find(versionCodeName)?.run {
            (this.groups[1]?.value?.toIntOrNull() ?: 0) * 1000000 +
                    (this.groups[2]?.value?.toIntOrNull() ?: 0) * 1000 +
                    (this.groups[3]?.value?.toIntOrNull() ?: 0)
        } ?: -1

    @JvmStatic
    fun getRevenue(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // %02x prints a negative byte as its unsigned value, for example -1 as ff, so the result
        // always has 64 hex characters.
        return bytes.fold("", { str, it -> str + "%02x".format(it) })
    }
}
