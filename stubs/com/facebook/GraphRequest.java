package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for Facebook's graph request: with no graph service, running it
 * answers with an error response.
 */
public class GraphRequest {

    /** Receives the response. */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
    }

    /** Runs the request. */
    public void executeAsync() {
        if (callback != null) {
            callback.onCompleted(new GraphResponse("No graph service for " + method + " " + graphPath));
        }
    }
}
