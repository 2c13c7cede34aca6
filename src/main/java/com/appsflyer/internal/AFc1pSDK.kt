/*
 * Wraps a mutable string-keyed map. It can be tied to an AFc1gSDK holder, which is handed the
 * whole map after each write. Instances come only from the two companion factories.
 */
package com.appsflyer.internal

internal class AFc1pSDK private constructor(
    @JvmField val AFAdRevenueData: MutableMap<String, Any?>,
    @JvmField val getMonetizationNetwork: AFc1gSDK? = null
) {

    fun AFAdRevenueData(key: String, value: Any?) {
        // With a null holder, the write only changes the local map.
        AFAdRevenueData[key] = value
        // Propagate the updated map to the backing holder, if any
        getMonetizationNetwork?.getMonetizationNetwork(AFAdRevenueData)
    }

    fun getMediationNetwork(key: String): Boolean = AFAdRevenueData.containsKey(key)

    companion object AFa1zSDK {
        @JvmStatic
        fun getCurrencyIso4217Code(sdk: AFc1gSDK): AFc1pSDK =
            AFc1pSDK(mutableMapOf(), sdk)

        @JvmStatic
        fun getMonetizationNetwork(sdk: AFa1mSDK): AFc1pSDK {
            val data = sdk.getMonetizationNetwork()
            // The map from AFa1mSDK is stored without a holder, so writes through this instance
            // reach no AFc1gSDK.
            return AFc1pSDK(data)
        }
    }
}
