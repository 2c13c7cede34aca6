package auth;

/** What a sign-in service tells of the signed-in user. */
public class Credentials {
    public AuthProvider provider;
    public String userId;
    public String accessToken;
    public String profileId;
    public String name;
    public String link;
}
