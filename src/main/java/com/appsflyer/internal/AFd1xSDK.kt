/*
 * Keeps one AFd1wSDK registered as the app's activity lifecycle listener and forwards work to it.
 * getRevenue unregisters any earlier instance, builds a new one from the stored executors,
 * dependencies and callback, then registers it. getMediationNetwork only acts once getRevenue has
 * run.
 */
package com.appsflyer.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * [AFd1vSDK] implementation that registers an [AFd1wSDK] as activity lifecycle callbacks
 * and forwards notifications to its listener.
 */
internal class AFd1xSDK(
    private val getRevenue: Executor,
    private val getMediationNetwork: ScheduledExecutorService,
    private val AFAdRevenueData: AFc1kSDK,
    private val getMonetizationNetwork: AFi1nSDK,
) : AFd1vSDK {
    /**
     * Null until getRevenue runs; getCurrencyIso4217Code() reports whether it is set.
     */
    private var getCurrencyIso4217Code: AFd1wSDK? = null

    override fun getCurrencyIso4217Code(): Boolean = (getCurrencyIso4217Code != null)

    override fun getMediationNetwork() {
        getCurrencyIso4217Code?.apply {
            getRevenue?.getRevenue()
        }
    }

    override fun getRevenue(
        context: Context,
        callback: AFd1vSDK.AFa1uSDK,
    ) {
        // Unregister the old listener first so a replaced instance stops getting callbacks; the
        // cast throws if applicationContext is not an Application.
        getCurrencyIso4217Code?.let {
            val application = context.applicationContext as Application
            application.unregisterActivityLifecycleCallbacks(it)
        }
        getCurrencyIso4217Code = null
        getCurrencyIso4217Code =
            AFd1wSDK(
                getRevenue,
                getMediationNetwork,
                AFAdRevenueData,
                getMonetizationNetwork,
                callback,
            )
        // Registration does not replay past events, so an Activity that is already resumed is
        // reported by hand.
        if (context is Activity) {
            getCurrencyIso4217Code?.onActivityResumed(context)
        }
        AFb1qSDK.f_(context)?.registerActivityLifecycleCallbacks(getCurrencyIso4217Code)
    }
}
