package platform;

import app.render.AppInstance;
import app.session.LoginCallback;
import app.session.LoginMethod;

/**
 * The platform's sign-in as the server login uses it: it asks the device's service of a login
 * method for the account to log in with.
 */
public class Connection {

    public void request(LoginMethod method, boolean interactive, LoginCallback callback) {
        AppInstance.getPlatform().requestLogin(method, interactive, callback);
    }
}
