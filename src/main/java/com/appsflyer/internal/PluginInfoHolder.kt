/*
 * Keeps the current plugin info, which starts as the native plugin with a fixed version until
 * setPluginInfo replaces it, and reports it as a platform and version map.
 */
package com.appsflyer.internal

import com.appsflyer.internal.platform_extension.Plugin
import com.appsflyer.internal.platform_extension.PluginInfo

internal class PluginInfoHolder: PluginInfoProvider {
    private var pluginInfo: PluginInfo = PluginInfo(Plugin.NATIVE, "6.15.1")

    override fun setPluginInfo(pluginInfo: PluginInfo) {
        this.pluginInfo = pluginInfo
    }

    override fun getPlatformData() = mutableMapOf<String, Any>(
        "platform" to pluginInfo.plugin.pluginName,
        "version" to pluginInfo.version
    ).apply {
        // Leaves out the extras key when additionalParams is empty.
        if (pluginInfo.additionalParams.isNotEmpty()) {
            put("extras", pluginInfo.additionalParams)
        }
    }
}
