package com.appsflyer.internal.platform_extension;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the attribution SDK's wrapper plugin info.
 */
public final class PluginInfo {
    private final Plugin plugin;
    private final String version;
    private final Map<String, String> additionalParams;

    public PluginInfo(Plugin plugin, String version) {
        this(plugin, version, Collections.<String, String>emptyMap());
    }

    public PluginInfo(Plugin plugin, String version, Map<String, String> additionalParams) {
        this.plugin = plugin;
        this.version = version;
        this.additionalParams = additionalParams;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getAdditionalParams() {
        return additionalParams;
    }
}
