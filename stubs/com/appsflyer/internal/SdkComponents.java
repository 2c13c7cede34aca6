package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's components that a package check reports to.
 */
public class SdkComponents {
}
