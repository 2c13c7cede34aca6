/*
 * Pairs an Android Context with an optional delegate that stays null until assigned.
 */
package com.appsflyer.internal

import android.content.Context

internal class ContextHolder constructor(@JvmField val context: Context) {
    @JvmField
    var monetizationNetwork: ContextHolderDelegate? = null
}
