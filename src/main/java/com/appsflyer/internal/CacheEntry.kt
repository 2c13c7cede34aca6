/*
 * Holds one cache record as six public fields with value-based equality; equals and hashCode use
 * the same fields, so equal entries hash alike. Because ttlSeconds and items are var, reassigning
 * them changes the hash of an entry already stored in a hash-based collection.
 */
package com.appsflyer.internal

import java.util.concurrent.TimeUnit

class CacheEntry constructor(
    @JvmField var ttlSeconds: Long,
    @JvmField val weight: Float,
    @JvmField var items: List<String>,
    @JvmField val count: Int,
    @JvmField val name: String,
    @JvmField val key: String
    ) {

    // Entries are only equal when their runtime classes match exactly.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (CacheEntry::class.java != other?.javaClass) return false
        other as CacheEntry
        if (ttlSeconds != other.ttlSeconds) return false
        if (weight != other.weight) return false
        if (items != other.items) return false
        if (count != other.count) return false
        if (name != other.name) return false
        if (key != other.key) return false
        return true
    }

    fun isTtlExceeded(): Boolean {
        // Converts ttlSeconds to milliseconds, e.g. 5 becomes 5000, and compares that with the
        // shared SdkServices clock.
        return TimeUnit.SECONDS.toMillis(ttlSeconds) > SdkServices.getInstance().dependencies.clock.currentTimeMillis
    }

    override fun hashCode(): Int {
        var result = ttlSeconds.hashCode()
        result = 31 * result + weight.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + count
        result = 31 * result + name.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }
}
