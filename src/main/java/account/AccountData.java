package account;

import java.util.Objects;

import app.session.Visibility;
import app.ui3.Country;

/**
 * The account details that the account screen edits and sends back to the server.
 */
public class AccountData {

    public int id;
    public String name;
    public String login;
    public String password;
    /** The password to set; equal to password when it is not changed. */
    public String newPassword;
    public String authToken;
    public String email;
    public boolean emailVerified;
    public String country;
    public String biography;
    public ContactMethod contactMethod = ContactMethod.NONE;
    public Visibility visibility = Visibility.values()[0];
    public short footerValue;
    public short level;
    public int score;
    /** Whether the next change of name is free. */
    public boolean freeNameChange;

    public AccountData(int id) {
        this.id = id;
    }

    /** A copy to compare the edited details with. */
    public AccountData copy() {
        AccountData copy = new AccountData(id);
        copy.name = name;
        copy.login = login;
        copy.password = password;
        copy.newPassword = newPassword;
        copy.authToken = authToken;
        copy.email = email;
        copy.emailVerified = emailVerified;
        copy.country = country;
        copy.biography = biography;
        copy.contactMethod = contactMethod;
        copy.visibility = visibility;
        copy.footerValue = footerValue;
        copy.level = level;
        copy.score = score;
        copy.freeNameChange = freeNameChange;
        return copy;
    }

    /** Equal when every detail the player can edit is the same; a text not given is empty, and a country not given the default, as the form shows them. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccountData)) {
            return false;
        }
        AccountData other = (AccountData) o;
        return id == other.id
                && Objects.equals(name, other.name)
                && Objects.equals(newPassword, other.newPassword)
                && text(email).equals(text(other.email))
                && country(country).equals(country(other.country))
                && text(biography).equals(text(other.biography))
                && contactMethod == other.contactMethod
                && visibility == other.visibility
                && footerValue == other.footerValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, text(email), country(country));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String country(String isoCode) {
        return isoCode == null || isoCode.isEmpty() ? Country.getDefault().isoCode : isoCode;
    }
}
