package app.session;

/**
 * The account a provider's sign-in returns, sent with the login and logout commands.
 */
public class LoginOptions {
    public LoginMethod method = LoginMethod.Unknown;
    public String authUrl;
    public String token;
    public String installId;
    public String playerId;
    public String service;
}
