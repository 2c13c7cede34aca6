/*
 * Declares a contract to replace, read and flush a string-keyed data map.
 */
package com.appsflyer.internal;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface DataHolder {
    void setData(@NotNull Map<String, ? extends Object> data);

    @NotNull Map<String, Object> getData();

    void flush();
}
