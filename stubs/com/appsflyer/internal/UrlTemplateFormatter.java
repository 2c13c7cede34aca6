package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's URL template formatter.
 */
public interface UrlTemplateFormatter {
    String format(String template);
}
