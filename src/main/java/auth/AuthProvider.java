package auth;

/** The outside service a sign-in went through. */
public enum AuthProvider {
    Facebook,
    Google
}
