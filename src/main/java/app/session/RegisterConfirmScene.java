/*
 * Sends the registration form as command 12 and, on reply, keeps the account as the game's own
 * login. The request carries the username, the MD5 hash of the password, the Base64-encoded email,
 * the device id, the nonce, flag and hash of the RegistrationRequest, and the app and platform
 * versions. hasPayload reads tag 205 for the stored credentials, updates settings and canvas
 * credentials, shows text 282 as a toast and then runs the success callback.
 */
package app.session;

import app.asset.Base64Codec;
import app.command.ServerCommand;
import app.session.LoginMethod;
import app.render.AppInstance;
import protocol.Request;
import protocol.RequestNode;
import app.util2.Md5;
import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;

public class RegisterConfirmScene extends ServerCommand {
    private final Runnable onSuccess;
    private final RegistrationRequest registration;

    public RegisterConfirmScene(RegistrationRequest registration, Runnable callback) {
        super((byte) 12);
        this.onSuccess = callback;
        this.sceneMode = 323;
        this.registration = registration;
    }


    /**
     * Scans after tag 6 at depth 2 until tag 6 closes or the document ends; without tag 6 the
     * registration stays as typed.
     */
    private void readRegisteredCredentials(RegistrationRequest registration) {
        if (xmlParser.skipToTagAt((short) 6, 2)) {
            while (!xmlParser.isDocEnd()) {
                final int tag = xmlParser.nextEvent();
                if (xmlParser.matchesTag(tag, (short) 205)) {
                    // The reply may carry the name and password as stored; absent ones stay as typed.
                    String username = xmlParser.getStringAttr((short) 82);
                    String password = xmlParser.getStringAttr((short) 134);
                    if (username != null) registration.username = username;
                    if (password != null) registration.password = password;
                } else if (xmlParser.isTagEnd(tag, (short) 6)) {
                    return;
                }
            }
        }
    }

    @Override
    protected Request buildRequestPayload() {
        final String email;
        // An empty email or password is sent as it is, neither encoded nor hashed.
        if (CalneNixCanvas.isNotEmpty(registration.email)) email = Base64Codec.encode(registration.email);
        else email = registration.email;
        final String password;
        if (CalneNixCanvas.isNotEmpty(registration.password)) password = Md5.hash(registration.password);
        else password = registration.password;
        final Request request = buildRequest(commandType);
        final RequestNode root = addRootNode(request);
        addStringChild(root, (short) 20, this.registration.username);
        addStringChild(root, (short) 134, password);
        addStringChild(root, (short) 190, email);
        addStringChild(root, (short) 219, AppInstance.getInstance().getDeviceId());
        addStringChild(root, (short) 218, this.registration.nonce);
        addStringChild(root, (short) 221, this.registration.flag);
        addStringChild(root, (short) 220, this.registration.hash);
        addStringChild(root, (short) 127, canvas.appVersion);
        addIntChild(root, (short) 296, AppInstance.getInstance().getPlatform().getPlatformVersion());
        return request;
    }

    @Override
    public boolean hasPayload() {
        xmlParser.setData(responseBody);
        readRegisteredCredentials(registration);
        canvas.settings.setLoginMethod(LoginMethod.CalneNix);
        // The canvas gets the plain password as typed unless the reply supplied one.
        canvas.updateCredentials(registration.username, registration.password);
        canvas.newAccountRegistered();
        Toast.show(getText(282));
        // The callback runs last and with no check, so it must not be null.
        onSuccess.run();
        return true;
    }
}
