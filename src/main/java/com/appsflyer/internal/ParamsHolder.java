/*
 * Declares a parameter map holder that can be toggled and reset.
 */
package com.appsflyer.internal;

import java.util.Map;

public interface ParamsHolder {
    void reset();

    Map<String, Object> getParams();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
