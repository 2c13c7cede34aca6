/*
 * The site id is kept as text, and build ignores its Matomo.
 */
package org.matomo.sdk;

/**
 * Stand-in for Matomo's tracker builder.
 */
public class TrackerBuilder {
    private final String apiUrl;
    private final String siteId;

    private TrackerBuilder(String apiUrl, String siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public static TrackerBuilder createDefault(String apiUrl, Object siteId) {
        return new TrackerBuilder(apiUrl, String.valueOf(siteId));
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(apiUrl, siteId);
    }
}
