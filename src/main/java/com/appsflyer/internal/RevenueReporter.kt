/*
 * Declares a revenue reporter contract whose reportRevenue answers through Listener callbacks,
 * plus a shared default value.
 */
package com.appsflyer.internal

import android.content.Context

internal interface RevenueReporter {

    fun isEnabled(): Boolean

    fun reportRevenue(context: Context, listener: Listener)

    fun reportMediationNetwork()

    companion object Defaults {
        // Java reads this statically, and only this companion can change it.
        @get:JvmStatic
        var revenueDefault = 500L
            get() {
                return field
            }
            private set
    }

    interface Listener {
        fun onInfo(info: ActivityLaunchInfo)

        fun onDone()
    }
}
