package app.session;

/**
 * The account that RegisterRequest asks for and RegisterConfirmScene confirms: the credentials and
 * the signed nonce. The server may hand back another username and password.
 */
public class RegistrationRequest {
    public String username;
    public String password;
    public String email;
    public final String nonce;
    public final String hash;
    public final String flag;

    public RegistrationRequest(String username, String password, String email, String nonce, String hash, String flag) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.nonce = nonce;
        this.hash = hash;
        this.flag = flag;
    }
}
