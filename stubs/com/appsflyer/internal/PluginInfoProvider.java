package com.appsflyer.internal;

import java.util.Map;

import com.appsflyer.internal.platform_extension.PluginInfo;

/**
 * Stand-in for the attribution SDK's holder of the wrapper plugin's info.
 */
public interface PluginInfoProvider {
    void setPluginInfo(PluginInfo pluginInfo);

    Map<String, Object> getPlatformData();
}
