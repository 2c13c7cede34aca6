package z1;

/**
 * Stand-in for Facebook's access token (as the code names it); there is no current token, as no
 * one can sign in.
 */
public class a_2 {
    private static a_2 current;

    private final String userId;
    private final String token;

    public a_2(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    /** The current token, null when signed out. */
    public static a_2 d() {
        return current;
    }


    /** The user id. */
    public String m() {
        return userId;
    }

    /** The token. */
    public String n() {
        return token;
    }
}
