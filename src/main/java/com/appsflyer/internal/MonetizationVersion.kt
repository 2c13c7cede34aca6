/*
 * Exposes a fixed monetization version string as a static property callable from Java.
 */
package com.appsflyer.internal

class MonetizationVersion {
    companion object Version {
        @JvmStatic
        val monetizationNetwork get() = "6.15.1"
    }
}
