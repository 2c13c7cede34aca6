package c7;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

/**
 * Stand-in for Matomo's tracker (as the code names it): hits wait in a queue until a dispatch,
 * which logs and drops them, as no analytics server is reached.
 */
public class e_2 {
    private final String apiUrl;
    private final String siteId;
    private final List<h_2> queue = new ArrayList<>();
    private String userId;

    e_2(String apiUrl, String siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    /** Sets the user id that later hits carry. */
    public void l(String userId) {
        this.userId = userId;
    }

    /** Queues a hit. */
    public synchronized void m(h_2 trackMe) {
        if (userId != null) {
            trackMe.set("uid", userId);
        }
        trackMe.set("idsite", siteId);
        queue.add(trackMe);
    }

    /** Dispatches the queued hits. */
    public synchronized void a() {
        for (h_2 hit : queue) {
            Log.d("Matomo", apiUrl + " " + hit);
        }
        queue.clear();
    }

    public synchronized int getQueueSize() {
        return queue.size();
    }
}
