package app.session;

import app.command.ServerCommand;
import app.login.LoginOptions;
import app.request.Request;
import app.request.RequestNode;

public class LoginOptionsScene extends ServerCommand {
    private final LoginOptions loginOptions;

    public LoginOptionsScene(LoginOptions loginOptions) {
        super((byte) 80);
        this.loginOptions = loginOptions;
    }

    @Override
    protected Request buildRequestPayload() {
        final Request request = createRequest(commandType);
        final RequestNode root = addRootNode(request);
        if (loginOptions != null) {
            final RequestNode accountNode = addChildNode(root, (short) 359);
            addIntAttr(accountNode, (short) 358, loginOptions.method.ordinal());
            addStringAttr(accountNode, (short) 353, loginOptions.authUrl);
            addStringAttr(accountNode, (short) 354, loginOptions.token);
        }
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }
}
