package com.appsflyer.internal.platform_extension;

/**
 * Stand-in for the attribution SDK's wrapper plugins.
 */
public enum Plugin {
    NATIVE("android_native");

    private final String pluginName;

    Plugin(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }
}
