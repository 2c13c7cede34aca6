/*
 * Keeps a process-wide map from instance name to a start time in milliseconds and answers lookups
 * with -1 when a name is unknown.
 */
package com.ironsource.sdk.service

object InstanceTracker {
    private val instances: MutableMap<String, Long> = HashMap()

    @JvmStatic
    fun getInstanceTime(instance: String): Long {
        return instances[instance] ?: -1L
    }

    @JvmStatic
    fun removeInstance(instance: String): Boolean {
        return if (instances[instance] != null) {
            instances.remove(instance)
            true
        } else {
            false
        }
    }

    @JvmStatic
    fun getElapsedTime(instance: String): Long {
        // An instance added at 1000 and checked when the clock reads 1500 returns 500.
        val startTime = instances[instance] ?: return -1L
        return System.currentTimeMillis() - startTime
    }

    @JvmStatic
    fun addInstance(instance: String, time: Long): Boolean {
        // Empty names are rejected, and an existing entry is never overwritten, so the first
        // recorded time is kept.
        if (instance.length != 0) {
            if (!instances.containsKey(instance)) {
                instances[instance] = time
                return true
            }
        }
        return false
    }
}
