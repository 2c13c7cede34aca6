/*
 * Runnable that builds one task for a request and runs it on the executor of the queue from
 * AFd1kSDK, wrapped in AFf1zSDK$3. A conversion task can also queue a second, install task.
 */
package com.appsflyer.internal

internal class AFc1sSDK(
    private val getRevenue: AFd1kSDK,
    private val getCurrencyIso4217Code: AFa1mSDK,
    private val getMonetizationNetwork: Map<String, Any?>?
) : Runnable {

    override fun run() {
        // Pick the task type matching the request
        val task = when {
            // Branch order matters: when this check is true, an AFh1lSDK request also gets
            // AFf1fSDK, which carries the stored map.
            getCurrencyIso4217Code.getCurrencyIso4217Code() ->
                AFf1fSDK(getCurrencyIso4217Code, getRevenue).apply {
                    this.copydefault = this@AFc1sSDK.getMonetizationNetwork
                }
            getCurrencyIso4217Code is AFh1lSDK ->
                AFf1dSDK(getCurrencyIso4217Code, getRevenue)
            else ->
                AFf1gSDK(getCurrencyIso4217Code, getRevenue)
        }
        val queue = getRevenue.copydefault()
        queue.getRevenue.execute(`AFf1zSDK$3`(queue, task))
        // For conversion tasks, values() is called on AFd1kSDK. If both checks pass, an install
        // task goes on a new queue lookup.
        if (task.getCurrencyIso4217Code == AFf1wSDK.CONVERSION) {
            getRevenue.values()
            if (AFe1gSDK.getMediationNetwork() &&
                AFb1qSDK.getRevenue(getRevenue.AFInAppEventParameterName().getCurrencyIso4217Code)
            ) {
                val installQueue = getRevenue.copydefault()
                val installTask = AFf1hSDK(getRevenue, "install")
                installQueue.getRevenue.execute(`AFf1zSDK$3`(installQueue, installTask))
            }
        }
    }
}
