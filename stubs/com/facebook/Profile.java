package com.facebook;

/**
 * Stand-in for Facebook's user profile; there is none while signed out.
 */
public class Profile {
    private static Profile current;

    private final String id;
    private final String name;
    private final String link;

    public Profile(String id, String name, String link) {
        this.id = id;
        this.name = name;
        this.link = link;
    }

    /** The current profile, null when signed out. */
    public static Profile getCurrentProfile() {
        return current;
    }

    /** The name. */
    public String getName() {
        return name;
    }

    /** The profile link, as a text (the SDK's own link getter gives a Uri, so this member keeps its shipped name). */
    public String f() {
        return link;
    }

    /** The id. */
    public String getId() {
        return id;
    }
}
