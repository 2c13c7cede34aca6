package z1;

/**
 * Stand-in for Facebook's user profile (as the code names it); there is none while signed out.
 */
public class s0_2 {
    private static s0_2 current;

    private final String id;
    private final String name;
    private final String link;

    public s0_2(String id, String name, String link) {
        this.id = id;
        this.name = name;
        this.link = link;
    }

    /** The current profile, null when signed out. */
    public static s0_2 d() {
        return current;
    }

    /** The name. */
    public String e() {
        return name;
    }

    /** The profile link. */
    public String f() {
        return link;
    }

    /** The id. */
    public String g() {
        return id;
    }
}
