package z1;

import android.os.Bundle;

/**
 * Stand-in for Facebook's graph request (as the code names it): with no graph service, running it
 * answers with an error response.
 */
public class j0_2 {

    /** Receives the response. */
    public interface b_2 {
        void b(o0_2 response);
    }

    private final a_2 accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final p0_2 method;
    private final b_2 callback;

    public j0_2(a_2 accessToken, String graphPath, Bundle parameters, p0_2 method, b_2 callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
    }

    /** Runs the request. */
    public void l() {
        if (callback != null) {
            callback.b(new o0_2("No graph service for " + method + " " + graphPath));
        }
    }
}
