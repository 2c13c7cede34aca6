package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's provider of a build value.
 */
public interface StaticStringProvider {
    String getString();
}
