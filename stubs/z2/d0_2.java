package z2;

import java.util.Collection;

import android.app.Activity;

import z1.n_2;
import z1.p_2;
import z1.s_2;

/**
 * Stand-in for Facebook's login manager (as the code names it): with no Facebook app or service,
 * a login fails and the registered callback hears the error.
 */
public class d0_2 {
    private static final d0_2 INSTANCE = new d0_2();

    private p_2<f0_2> callback;

    public static d0_2 i() {
        return INSTANCE;
    }

    /** Logs in with the permissions. */
    public void l(Activity activity, Collection<String> permissions) {
        if (callback != null) {
            callback.b(new s_2("Facebook sign-in is not available"));
        }
    }

    /** Logs out. */
    public void m() {
    }

    /** Registers the login callback. */
    public void q(n_2 callbackManager, p_2<f0_2> callback) {
        this.callback = callback;
    }
}
