package z2;

import z1.a_2;

/**
 * Stand-in for Facebook's login result (as the code names it).
 */
public class f0_2 {
    private final a_2 accessToken;

    public f0_2(a_2 accessToken) {
        this.accessToken = accessToken;
    }

    /** The token got. */
    public a_2 a() {
        return accessToken;
    }
}
