package app.session;

/**
 * How the player signs in. The server stores the ordinal (key 358), so the order must not change.
 */
public enum LoginMethod {
    Unknown,
    CalneNix,
    Facebook,
    Google,
    Guest,
    Offline;

    /** True once the player has picked a way to sign in. */
    public boolean isSetUp() {
        return this != Unknown;
    }

    /** True for the sign-ins that a provider's account grants. */
    public boolean isOAuth() {
        return this == Facebook || this == Google;
    }
}
