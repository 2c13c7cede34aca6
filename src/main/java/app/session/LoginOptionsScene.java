/*
 * Sends command 80. When login options are given, node 359 carries the method's ordinal (358), the
 * auth URL (353) and the token (354); with null options the root node stays empty. The reply is
 * not read.
 */
package app.session;

import app.command.ServerCommand;
import app.session.LoginOptions;
import protocol.Request;
import protocol.RequestNode;
public class LoginOptionsScene extends ServerCommand {
    private final LoginOptions loginOptions;

    public LoginOptionsScene(LoginOptions loginOptions) {
        super((byte) 80);
        this.loginOptions = loginOptions;
    }

    @Override
    protected Request buildRequestPayload() {
        final Request request = buildRequest(commandType);
        final RequestNode root = addRootNode(request);
        if (loginOptions != null) {
            final RequestNode accountNode = addChildNode(root, (short) 359);
            setIntParam(accountNode, (short) 358, loginOptions.method.ordinal());
            setStringParam(accountNode, (short) 353, loginOptions.authUrl);
            setStringParam(accountNode, (short) 354, loginOptions.token);
        }
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }
}
