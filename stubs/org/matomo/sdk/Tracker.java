package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

/**
 * Stand-in for Matomo's tracker: hits wait in a queue until a dispatch,
 * which logs and drops them, as no analytics server is reached.
 */
public class Tracker {
    private final String apiUrl;
    private final String siteId;
    private final List<TrackMe> queue = new ArrayList<>();
    private String userId;

    Tracker(String apiUrl, String siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    /** Sets the user id that later hits carry. */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Queues a hit. */
    public synchronized void track(TrackMe trackMe) {
        if (userId != null) {
            trackMe.set("uid", userId);
        }
        trackMe.set("idsite", siteId);
        queue.add(trackMe);
    }

    /** Dispatches the queued hits. */
    public synchronized void dispatch() {
        for (TrackMe hit : queue) {
            Log.d("Matomo", apiUrl + " " + hit);
        }
        queue.clear();
    }

    public synchronized int getQueueSize() {
        return queue.size();
    }
}
